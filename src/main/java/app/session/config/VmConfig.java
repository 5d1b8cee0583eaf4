package app.session.config;

/**
 * Configuration of the session's virtual machine, held by AppContext.
 */
public class VmConfig {
}
