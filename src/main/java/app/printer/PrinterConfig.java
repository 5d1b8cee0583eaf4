package app.printer;

/**
 * One saved network printer, as the peripheral list keeps it in the "printer_configs_json"
 * preference (a JSON array of these).
 */
public class PrinterConfig {
    public String name;
    public String url;
    public boolean autoConnect;
}
