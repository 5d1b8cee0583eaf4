package app.ids;

// Raw Android resource ids, each named after its hex value.
public final class ResourceIds {

    /**
     * Each value must equal the hex in its name read as an unsigned 32-bit number. Here 0x7F090000
     * is 2131296256 and 0x8C is 140, so 0x7F09008C is 2131296396. Keep the name and the number in
     * step when editing. A mismatch still compiles and quietly points at a different resource.
     */
    public static final int ID_7F09008C = 2131296396;
    /**
     * Android lays out an id as a package byte, a type byte and a 16-bit entry index. So every
     * field here shares the top bytes 0x7F09 and differs only in the low four hex digits. 0x7F is
     * the package byte Android gives an app's own resources, and it keeps every value below 2^31,
     * so each fits a positive int. The largest here, 0x7F090388, is 2131297160, under 2147483647.
     */
    public static final int ID_7F0900C0 = 2131296448;
    /**
     * These are constant variables, so javac copies each value into every class that reads it.
     * Changing a number here takes effect elsewhere only after the reading classes are compiled
     * again.
     */
    public static final int ID_7F090187 = 2131296647;
    /**
     * Because these are compile-time constants, they can serve as case labels in a switch.
     */
    public static final int ID_7F0901CF = 2131296719;
    /**
     * Android's resource tools assign entry indices at build time, so these numbers match only the
     * resource table they were taken from. Adding or removing resources can shift an index, and
     * then a field names some other resource or none.
     */
    public static final int ID_7F0902E6 = 2131296998;
    /**
     * The name spells out the value, so two fields can never share a value. Declaring an id that
     * is already present fails to compile as a duplicate field.
     */
    public static final int ID_7F09032A = 2131297066;
    /**
     * To check a value, subtract 2131296256 and read the rest as hex. For example, 2131297124
     * minus 2131296256 is 868, which is 0x364, matching this name.
     */
    public static final int ID_7F090364 = 2131297124;
    public static final int ID_7F09008D = 2131296397;
    public static final int ID_7F0900C1 = 2131296449;
    public static final int ID_7F090188 = 2131296648;
    public static final int ID_7F0901D1 = 2131296721;
    public static final int ID_7F0902E7 = 2131296999;
    public static final int ID_7F09032B = 2131297067;
    public static final int ID_7F090365 = 2131297125;
    public static final int ID_7F09008E = 2131296398;
    public static final int ID_7F0900C2 = 2131296450;
    public static final int ID_7F090189 = 2131296649;
    public static final int ID_7F0901D2 = 2131296722;
    public static final int ID_7F0902EC = 2131297004;
    public static final int ID_7F09032C = 2131297068;
    public static final int ID_7F090366 = 2131297126;
    public static final int ID_7F09008F = 2131296399;
    public static final int ID_7F0900C3 = 2131296451;
    public static final int ID_7F09018A = 2131296650;
    public static final int ID_7F0901D3 = 2131296723;
    public static final int ID_7F0902F9 = 2131297017;
    public static final int ID_7F09032D = 2131297069;
    public static final int ID_7F090367 = 2131297127;
    public static final int ID_7F090090 = 2131296400;
    public static final int ID_7F0900C4 = 2131296452;
    public static final int ID_7F09018B = 2131296651;
    public static final int ID_7F0901D4 = 2131296724;
    public static final int ID_7F0902FA = 2131297018;
    public static final int ID_7F09032E = 2131297070;
    public static final int ID_7F090368 = 2131297128;
    public static final int ID_7F090091 = 2131296401;
    public static final int ID_7F0900CB = 2131296459;
    public static final int ID_7F09018D = 2131296653;
    public static final int ID_7F0901D5 = 2131296725;
    public static final int ID_7F0902FB = 2131297019;
    public static final int ID_7F09032F = 2131297071;
    public static final int ID_7F090369 = 2131297129;
    public static final int ID_7F090092 = 2131296402;
    public static final int ID_7F0900CD = 2131296461;
    public static final int ID_7F09018E = 2131296654;
    public static final int ID_7F0901D6 = 2131296726;
    public static final int ID_7F0902FC = 2131297020;
    public static final int ID_7F090330 = 2131297072;
    public static final int ID_7F09036A = 2131297130;
    public static final int ID_7F090093 = 2131296403;
    public static final int ID_7F0900F0 = 2131296496;
    public static final int ID_7F09018F = 2131296655;
    public static final int ID_7F0901D7 = 2131296727;
    public static final int ID_7F0902FD = 2131297021;
    public static final int ID_7F090331 = 2131297073;
    public static final int ID_7F09036B = 2131297131;
    public static final int ID_7F090094 = 2131296404;
    public static final int ID_7F090103 = 2131296515;
    public static final int ID_7F090190 = 2131296656;
    public static final int ID_7F0901D8 = 2131296728;
    public static final int ID_7F0902FE = 2131297022;
    public static final int ID_7F090332 = 2131297074;
    public static final int ID_7F09036C = 2131297132;
    public static final int ID_7F090095 = 2131296405;
    public static final int ID_7F090104 = 2131296516;
    public static final int ID_7F090191 = 2131296657;
    public static final int ID_7F0901D9 = 2131296729;
    public static final int ID_7F0902FF = 2131297023;
    public static final int ID_7F090333 = 2131297075;
    public static final int ID_7F09036D = 2131297133;
    public static final int ID_7F090096 = 2131296406;
    public static final int ID_7F090105 = 2131296517;
    public static final int ID_7F090192 = 2131296658;
    public static final int ID_7F0901DA = 2131296730;
    public static final int ID_7F090300 = 2131297024;
    public static final int ID_7F090334 = 2131297076;
    public static final int ID_7F09036E = 2131297134;
    public static final int ID_7F090097 = 2131296407;
    public static final int ID_7F090126 = 2131296550;
    public static final int ID_7F090193 = 2131296659;
    public static final int ID_7F0901DB = 2131296731;
    public static final int ID_7F090301 = 2131297025;
    public static final int ID_7F090335 = 2131297077;
    public static final int ID_7F09036F = 2131297135;
    public static final int ID_7F090098 = 2131296408;
    public static final int ID_7F090127 = 2131296551;
    public static final int ID_7F090194 = 2131296660;
    public static final int ID_7F0901DC = 2131296732;
    public static final int ID_7F090302 = 2131297026;
    public static final int ID_7F090336 = 2131297078;
    public static final int ID_7F090370 = 2131297136;
    public static final int ID_7F090099 = 2131296409;
    public static final int ID_7F09012B = 2131296555;
    public static final int ID_7F090195 = 2131296661;
    public static final int ID_7F0901DD = 2131296733;
    public static final int ID_7F090303 = 2131297027;
    public static final int ID_7F090337 = 2131297079;
    public static final int ID_7F090371 = 2131297137;
    public static final int ID_7F09009A = 2131296410;
    public static final int ID_7F09012C = 2131296556;
    public static final int ID_7F090196 = 2131296662;
    public static final int ID_7F0901DE = 2131296734;
    public static final int ID_7F090304 = 2131297028;
    public static final int ID_7F090338 = 2131297080;
    public static final int ID_7F090372 = 2131297138;
    public static final int ID_7F09009B = 2131296411;
    public static final int ID_7F09012D = 2131296557;
    public static final int ID_7F090197 = 2131296663;
    public static final int ID_7F0901DF = 2131296735;
    public static final int ID_7F090305 = 2131297029;
    public static final int ID_7F090339 = 2131297081;
    public static final int ID_7F090373 = 2131297139;
    public static final int ID_7F09009C = 2131296412;
    public static final int ID_7F09012E = 2131296558;
    public static final int ID_7F090198 = 2131296664;
    public static final int ID_7F0901E0 = 2131296736;
    public static final int ID_7F090306 = 2131297030;
    public static final int ID_7F09033C = 2131297084;
    /**
     * Entry indices skip values, as this column goes from 0x373 straight to 0x37C. Indices in
     * between have no field in this class.
     */
    public static final int ID_7F09037C = 2131297148;
    public static final int ID_7F09009D = 2131296413;
    public static final int ID_7F09012F = 2131296559;
    public static final int ID_7F090199 = 2131296665;
    public static final int ID_7F0901E1 = 2131296737;
    public static final int ID_7F090307 = 2131297031;
    public static final int ID_7F09033D = 2131297085;
    public static final int ID_7F09037E = 2131297150;
    public static final int ID_7F09009E = 2131296414;
    public static final int ID_7F090130 = 2131296560;
    public static final int ID_7F09019A = 2131296666;
    public static final int ID_7F0901E2 = 2131296738;
    public static final int ID_7F090308 = 2131297032;
    public static final int ID_7F09033E = 2131297086;
    public static final int ID_7F09037F = 2131297151;
    public static final int ID_7F09009F = 2131296415;
    public static final int ID_7F090131 = 2131296561;
    public static final int ID_7F09019B = 2131296667;
    public static final int ID_7F0901E3 = 2131296739;
    public static final int ID_7F090309 = 2131297033;
    public static final int ID_7F09033F = 2131297087;
    public static final int ID_7F090387 = 2131297159;
    public static final int ID_7F0900A0 = 2131296416;
    public static final int ID_7F090132 = 2131296562;
    public static final int ID_7F09019D = 2131296669;
    public static final int ID_7F0901E6 = 2131296742;
    public static final int ID_7F09030A = 2131297034;
    public static final int ID_7F090340 = 2131297088;
    public static final int ID_7F090388 = 2131297160;
    public static final int ID_7F0900A1 = 2131296417;
    public static final int ID_7F090133 = 2131296563;
    public static final int ID_7F09019E = 2131296670;
    public static final int ID_7F0901E7 = 2131296743;
    public static final int ID_7F09030B = 2131297035;
    public static final int ID_7F090342 = 2131297090;
    public static final int ID_7F0900A2 = 2131296418;
    public static final int ID_7F090134 = 2131296564;
    public static final int ID_7F09019F = 2131296671;
    public static final int ID_7F0901E8 = 2131296744;
    public static final int ID_7F09030C = 2131297036;
    public static final int ID_7F090343 = 2131297091;
    public static final int ID_7F0900A3 = 2131296419;
    public static final int ID_7F090135 = 2131296565;
    public static final int ID_7F0901A0 = 2131296672;
    public static final int ID_7F0901E9 = 2131296745;
    public static final int ID_7F09030D = 2131297037;
    public static final int ID_7F090344 = 2131297092;
    public static final int ID_7F0900A4 = 2131296420;
    public static final int ID_7F090136 = 2131296566;
    public static final int ID_7F0901A1 = 2131296673;
    public static final int ID_7F090207 = 2131296775;
    public static final int ID_7F09030E = 2131297038;
    public static final int ID_7F090345 = 2131297093;
    public static final int ID_7F0900A5 = 2131296421;
    public static final int ID_7F090137 = 2131296567;
    public static final int ID_7F0901A2 = 2131296674;
    public static final int ID_7F09023C = 2131296828;
    public static final int ID_7F09030F = 2131297039;
    public static final int ID_7F090346 = 2131297094;
    /**
     * Fields appear in no numeric order; 0x4F sits here between 0x388 and 0xA6. Position in the
     * file has no effect, so find an id by searching for its name, not by scanning for its place.
     */
    public static final int ID_7F09004F = 2131296335;
    public static final int ID_7F0900A6 = 2131296422;
    public static final int ID_7F090138 = 2131296568;
    public static final int ID_7F0901B1 = 2131296689;
    public static final int ID_7F090251 = 2131296849;
    public static final int ID_7F090310 = 2131297040;
    public static final int ID_7F090347 = 2131297095;
    public static final int ID_7F090073 = 2131296371;
    public static final int ID_7F0900A7 = 2131296423;
    public static final int ID_7F090139 = 2131296569;
    public static final int ID_7F0901B2 = 2131296690;
    public static final int ID_7F090252 = 2131296850;
    public static final int ID_7F090311 = 2131297041;
    public static final int ID_7F090348 = 2131297096;
    public static final int ID_7F090074 = 2131296372;
    public static final int ID_7F0900A8 = 2131296424;
    public static final int ID_7F09013A = 2131296570;
    public static final int ID_7F0901B3 = 2131296691;
    public static final int ID_7F090253 = 2131296851;
    public static final int ID_7F090312 = 2131297042;
    public static final int ID_7F090349 = 2131297097;
    public static final int ID_7F090075 = 2131296373;
    public static final int ID_7F0900A9 = 2131296425;
    public static final int ID_7F09013B = 2131296571;
    public static final int ID_7F0901B4 = 2131296692;
    public static final int ID_7F090254 = 2131296852;
    public static final int ID_7F090313 = 2131297043;
    public static final int ID_7F09034A = 2131297098;
    public static final int ID_7F090076 = 2131296374;
    public static final int ID_7F0900AA = 2131296426;
    public static final int ID_7F09013C = 2131296572;
    public static final int ID_7F0901B5 = 2131296693;
    public static final int ID_7F090263 = 2131296867;
    public static final int ID_7F090314 = 2131297044;
    public static final int ID_7F09034B = 2131297099;
    public static final int ID_7F090077 = 2131296375;
    public static final int ID_7F0900AB = 2131296427;
    public static final int ID_7F09013D = 2131296573;
    public static final int ID_7F0901B6 = 2131296694;
    public static final int ID_7F090269 = 2131296873;
    public static final int ID_7F090315 = 2131297045;
    public static final int ID_7F09034C = 2131297100;
    public static final int ID_7F090078 = 2131296376;
    public static final int ID_7F0900AC = 2131296428;
    public static final int ID_7F09013E = 2131296574;
    public static final int ID_7F0901B7 = 2131296695;
    public static final int ID_7F09026A = 2131296874;
    public static final int ID_7F090316 = 2131297046;
    public static final int ID_7F09034D = 2131297101;
    public static final int ID_7F090079 = 2131296377;
    public static final int ID_7F0900AD = 2131296429;
    public static final int ID_7F09013F = 2131296575;
    public static final int ID_7F0901B8 = 2131296696;
    public static final int ID_7F09026B = 2131296875;
    public static final int ID_7F090317 = 2131297047;
    public static final int ID_7F09034E = 2131297102;
    public static final int ID_7F09007A = 2131296378;
    public static final int ID_7F0900AE = 2131296430;
    public static final int ID_7F090140 = 2131296576;
    public static final int ID_7F0901B9 = 2131296697;
    public static final int ID_7F09026C = 2131296876;
    public static final int ID_7F090318 = 2131297048;
    public static final int ID_7F09034F = 2131297103;
    public static final int ID_7F09007B = 2131296379;
    public static final int ID_7F0900AF = 2131296431;
    public static final int ID_7F090141 = 2131296577;
    public static final int ID_7F0901BA = 2131296698;
    public static final int ID_7F09026D = 2131296877;
    public static final int ID_7F090319 = 2131297049;
    public static final int ID_7F090350 = 2131297104;
    public static final int ID_7F09007C = 2131296380;
    public static final int ID_7F0900B0 = 2131296432;
    public static final int ID_7F090142 = 2131296578;
    public static final int ID_7F0901BB = 2131296699;
    public static final int ID_7F09026E = 2131296878;
    public static final int ID_7F09031A = 2131297050;
    public static final int ID_7F090351 = 2131297105;
    public static final int ID_7F09007D = 2131296381;
    public static final int ID_7F0900B1 = 2131296433;
    public static final int ID_7F090143 = 2131296579;
    public static final int ID_7F0901BC = 2131296700;
    public static final int ID_7F090272 = 2131296882;
    public static final int ID_7F09031B = 2131297051;
    public static final int ID_7F090353 = 2131297107;
    public static final int ID_7F09007E = 2131296382;
    public static final int ID_7F0900B2 = 2131296434;
    public static final int ID_7F090154 = 2131296596;
    public static final int ID_7F0901BD = 2131296701;
    public static final int ID_7F090273 = 2131296883;
    public static final int ID_7F09031C = 2131297052;
    public static final int ID_7F090354 = 2131297108;
    public static final int ID_7F09007F = 2131296383;
    public static final int ID_7F0900B3 = 2131296435;
    public static final int ID_7F090155 = 2131296597;
    public static final int ID_7F0901BE = 2131296702;
    public static final int ID_7F090274 = 2131296884;
    public static final int ID_7F09031D = 2131297053;
    public static final int ID_7F090355 = 2131297109;
    public static final int ID_7F090080 = 2131296384;
    public static final int ID_7F0900B4 = 2131296436;
    public static final int ID_7F090156 = 2131296598;
    public static final int ID_7F0901BF = 2131296703;
    public static final int ID_7F090275 = 2131296885;
    public static final int ID_7F09031E = 2131297054;
    public static final int ID_7F090356 = 2131297110;
    public static final int ID_7F090081 = 2131296385;
    public static final int ID_7F0900B5 = 2131296437;
    public static final int ID_7F090157 = 2131296599;
    public static final int ID_7F0901C1 = 2131296705;
    public static final int ID_7F090279 = 2131296889;
    public static final int ID_7F09031F = 2131297055;
    public static final int ID_7F090357 = 2131297111;
    public static final int ID_7F090082 = 2131296386;
    public static final int ID_7F0900B6 = 2131296438;
    public static final int ID_7F090159 = 2131296601;
    public static final int ID_7F0901C2 = 2131296706;
    public static final int ID_7F09027A = 2131296890;
    public static final int ID_7F090320 = 2131297056;
    public static final int ID_7F090358 = 2131297112;
    public static final int ID_7F090083 = 2131296387;
    public static final int ID_7F0900B7 = 2131296439;
    public static final int ID_7F09015A = 2131296602;
    public static final int ID_7F0901C3 = 2131296707;
    public static final int ID_7F09027B = 2131296891;
    public static final int ID_7F090321 = 2131297057;
    public static final int ID_7F090359 = 2131297113;
    public static final int ID_7F090084 = 2131296388;
    public static final int ID_7F0900B8 = 2131296440;
    public static final int ID_7F09015B = 2131296603;
    public static final int ID_7F0901C5 = 2131296709;
    public static final int ID_7F09027D = 2131296893;
    public static final int ID_7F090322 = 2131297058;
    public static final int ID_7F09035B = 2131297115;
    public static final int ID_7F090085 = 2131296389;
    public static final int ID_7F0900B9 = 2131296441;
    public static final int ID_7F090164 = 2131296612;
    public static final int ID_7F0901C6 = 2131296710;
    public static final int ID_7F09027E = 2131296894;
    public static final int ID_7F090323 = 2131297059;
    public static final int ID_7F09035C = 2131297116;
    public static final int ID_7F090086 = 2131296390;
    public static final int ID_7F0900BA = 2131296442;
    public static final int ID_7F09017A = 2131296634;
    public static final int ID_7F0901C7 = 2131296711;
    public static final int ID_7F0902A1 = 2131296929;
    public static final int ID_7F090324 = 2131297060;
    public static final int ID_7F09035D = 2131297117;
    public static final int ID_7F090087 = 2131296391;
    public static final int ID_7F0900BB = 2131296443;
    public static final int ID_7F090182 = 2131296642;
    public static final int ID_7F0901CA = 2131296714;
    public static final int ID_7F0902BB = 2131296955;
    public static final int ID_7F090325 = 2131297061;
    public static final int ID_7F09035E = 2131297118;
    public static final int ID_7F090088 = 2131296392;
    public static final int ID_7F0900BC = 2131296444;
    public static final int ID_7F090183 = 2131296643;
    public static final int ID_7F0901CB = 2131296715;
    public static final int ID_7F0902BC = 2131296956;
    public static final int ID_7F090326 = 2131297062;
    public static final int ID_7F090360 = 2131297120;
    public static final int ID_7F090089 = 2131296393;
    public static final int ID_7F0900BD = 2131296445;
    public static final int ID_7F090184 = 2131296644;
    public static final int ID_7F0901CC = 2131296716;
    public static final int ID_7F0902C1 = 2131296961;
    public static final int ID_7F090327 = 2131297063;
    public static final int ID_7F090361 = 2131297121;
    public static final int ID_7F09008A = 2131296394;
    public static final int ID_7F0900BE = 2131296446;
    public static final int ID_7F090185 = 2131296645;
    public static final int ID_7F0901CD = 2131296717;
    public static final int ID_7F0902C2 = 2131296962;
    public static final int ID_7F090328 = 2131297064;
    public static final int ID_7F090362 = 2131297122;
    public static final int ID_7F09008B = 2131296395;
    public static final int ID_7F0900BF = 2131296447;
    public static final int ID_7F090186 = 2131296646;
    public static final int ID_7F0901CE = 2131296718;
    public static final int ID_7F0902DF = 2131296991;
    public static final int ID_7F090329 = 2131297065;
    public static final int ID_7F090363 = 2131297123;

    // View ids of the stream view layout (stream_view.xml).
    public static final int contentLayout = com.aliyun.wuying.enterprise.R.id.contentLayout;
    public static final int videoSurfaceView = com.aliyun.wuying.enterprise.R.id.videoSurfaceView;
    public static final int videoTextureView = com.aliyun.wuying.enterprise.R.id.videoTextureView;
    public static final int agSurfaceView = com.aliyun.wuying.enterprise.R.id.agSurfaceView;
    public static final int agTextureView = com.aliyun.wuying.enterprise.R.id.agTextureView;
    public static final int glCursorView = com.aliyun.wuying.enterprise.R.id.glCursorView;
    public static final int imeView = com.aliyun.wuying.enterprise.R.id.imeView;
}
