package com.dravemex.book2;

/**
 * Resource id values, named after their hexadecimal value.
 */
public final class ResourceIds {
    /**
     * Each name is the hexadecimal form of its decimal value, so 0x7F090050 = 0x7F090000
     * (2131296256) + 0x50 (80) = 2131296336. Keep name and value in step when adding or changing
     * an entry.
     */
    public static final int ID_7F090050 = 2131296336;
    public static final int ID_7F090052 = 2131296338;
    public static final int ID_7F0900F2 = 2131296498;
    /**
     * Crossing 0xFF to 0x100 adds 256 to the base, so ID_7F090100 = 2131296256 + 256 = 2131296512.
     */
    public static final int ID_7F090100 = 2131296512;
    public static final int ID_7F090101 = 2131296513;
    public static final int ID_7F090102 = 2131296514;
    public static final int ID_7F090103 = 2131296515;
    public static final int ID_7F090104 = 2131296516;
    public static final int ID_7F090107 = 2131296519;
    public static final int ID_7F090108 = 2131296520;
    public static final int ID_7F090111 = 2131296529;
    public static final int ID_7F090127 = 2131296551;
    public static final int ID_7F09015D = 2131296605;
    public static final int ID_7F090181 = 2131296641;
    public static final int ID_7F090182 = 2131296642;
    public static final int ID_7F090183 = 2131296643;
    public static final int ID_7F090184 = 2131296644;
    public static final int ID_7F090185 = 2131296645;
    public static final int ID_7F090186 = 2131296646;
    public static final int ID_7F090187 = 2131296647;
    public static final int ID_7F090188 = 2131296648;
    public static final int ID_7F090189 = 2131296649;
    public static final int ID_7F09018A = 2131296650;
    public static final int ID_7F09018B = 2131296651;
    public static final int ID_7F09018C = 2131296652;
    public static final int ID_7F09018D = 2131296653;
    public static final int ID_7F09018E = 2131296654;
    public static final int ID_7F09018F = 2131296655;
    public static final int ID_7F090190 = 2131296656;
    public static final int ID_7F090191 = 2131296657;
    public static final int ID_7F090192 = 2131296658;
    /**
     * The jump from 0x192 to 0x1F1 skips 95 values, which is why the decimals go from 2131296658
     * to 2131296753.
     */
    public static final int ID_7F0901F1 = 2131296753;
    public static final int ID_7F0901F3 = 2131296755;
    public static final int ID_7F0901F4 = 2131296756;
    public static final int ID_7F0901F6 = 2131296758;
    public static final int ID_7F0901F7 = 2131296759;
    public static final int ID_7F0901F8 = 2131296760;
    public static final int ID_7F0901F9 = 2131296761;
    public static final int ID_7F0901FA = 2131296762;
    public static final int ID_7F0901FC = 2131296764;
    public static final int ID_7F0901FD = 2131296765;
    public static final int ID_7F0901FE = 2131296766;
    public static final int ID_7F0901FF = 2131296767;
    public static final int ID_7F090200 = 2131296768;
    public static final int ID_7F090201 = 2131296769;
    public static final int ID_7F090202 = 2131296770;
    public static final int ID_7F090203 = 2131296771;
    public static final int ID_7F090204 = 2131296772;
    public static final int ID_7F090205 = 2131296773;
    public static final int ID_7F090207 = 2131296775;
    public static final int ID_7F090208 = 2131296776;
    public static final int ID_7F090209 = 2131296777;
    public static final int ID_7F09020A = 2131296778;
    public static final int ID_7F09020D = 2131296781;
    public static final int ID_7F09020E = 2131296782;
    public static final int ID_7F09020F = 2131296783;
    public static final int ID_7F090210 = 2131296784;
    public static final int ID_7F090215 = 2131296789;
    public static final int ID_7F090216 = 2131296790;
    public static final int ID_7F090217 = 2131296791;
    public static final int ID_7F090219 = 2131296793;
    public static final int ID_7F09021A = 2131296794;
    public static final int ID_7F09021B = 2131296795;
    public static final int ID_7F09021C = 2131296796;
    public static final int ID_7F09021E = 2131296798;
    public static final int ID_7F090223 = 2131296803;
    public static final int ID_7F09022B = 2131296811;
    public static final int ID_7F09022C = 2131296812;
    public static final int ID_7F09022D = 2131296813;
    public static final int ID_7F09022E = 2131296814;
    public static final int ID_7F09022F = 2131296815;
    public static final int ID_7F090230 = 2131296816;
    public static final int ID_7F090231 = 2131296817;
    public static final int ID_7F090232 = 2131296818;
    public static final int ID_7F090233 = 2131296819;
    public static final int ID_7F090234 = 2131296820;
    public static final int ID_7F090235 = 2131296821;
    public static final int ID_7F090240 = 2131296832;
    public static final int ID_7F090242 = 2131296834;
    public static final int ID_7F090243 = 2131296835;
    public static final int ID_7F090244 = 2131296836;
    public static final int ID_7F090245 = 2131296837;
    public static final int ID_7F090246 = 2131296838;
    public static final int ID_7F090247 = 2131296839;
    public static final int ID_7F090248 = 2131296840;
    public static final int ID_7F090249 = 2131296841;
    public static final int ID_7F09024A = 2131296842;
    public static final int ID_7F09024B = 2131296843;
    public static final int ID_7F09024C = 2131296844;
    public static final int ID_7F09024D = 2131296845;
    public static final int ID_7F09024E = 2131296846;
    public static final int ID_7F09024F = 2131296847;
    public static final int ID_7F090250 = 2131296848;
    public static final int ID_7F090251 = 2131296849;
    public static final int ID_7F090252 = 2131296850;
    public static final int ID_7F090254 = 2131296852;
    public static final int ID_7F090255 = 2131296853;
    public static final int ID_7F090259 = 2131296857;
    public static final int ID_7F09025D = 2131296861;
    public static final int ID_7F09025E = 2131296862;
    public static final int ID_7F09025F = 2131296863;
    public static final int ID_7F090260 = 2131296864;
    public static final int ID_7F090261 = 2131296865;
    public static final int ID_7F090263 = 2131296867;
    public static final int ID_7F090270 = 2131296880;
    public static final int ID_7F090272 = 2131296882;
    public static final int ID_7F090273 = 2131296883;
    public static final int ID_7F090274 = 2131296884;
    /**
     * The jump from 0x274 to 0x316 is 162, matching 2131296884 + 162 = 2131297046.
     */
    public static final int ID_7F090316 = 2131297046;
    public static final int ID_7F090334 = 2131297076;
    public static final int ID_7F090335 = 2131297077;
    public static final int ID_7F090336 = 2131297078;
    public static final int ID_7F090337 = 2131297079;
    public static final int ID_7F090338 = 2131297080;
    public static final int ID_7F090339 = 2131297081;
    public static final int ID_7F09033A = 2131297082;
    public static final int ID_7F09033B = 2131297083;
    public static final int ID_7F09033C = 2131297084;
    public static final int ID_7F09033D = 2131297085;
    public static final int ID_7F09033E = 2131297086;
    public static final int ID_7F090340 = 2131297088;
    public static final int ID_7F090341 = 2131297089;
    public static final int ID_7F090342 = 2131297090;
    public static final int ID_7F090347 = 2131297095;
    public static final int ID_7F090348 = 2131297096;
    public static final int ID_7F090349 = 2131297097;
    public static final int ID_7F09034C = 2131297100;
    public static final int ID_7F09034D = 2131297101;
    public static final int ID_7F09034E = 2131297102;
    public static final int ID_7F09034F = 2131297103;
    public static final int ID_7F09035B = 2131297115;
    public static final int ID_7F09037F = 2131297151;
    public static final int ID_7F0903CB = 2131297227;
    public static final int ID_7F0903EA = 2131297258;
    public static final int ID_7F0903ED = 2131297261;
    public static final int ID_7F0903EE = 2131297262;
    public static final int ID_7F0903F0 = 2131297264;
    public static final int ID_7F0903F2 = 2131297266;
    public static final int ID_7F0903F3 = 2131297267;
    public static final int ID_7F0903F4 = 2131297268;
    public static final int ID_7F0903F5 = 2131297269;
    public static final int ID_7F0903F6 = 2131297270;
    public static final int ID_7F0903F7 = 2131297271;
    public static final int ID_7F0903F8 = 2131297272;
    public static final int ID_7F0903F9 = 2131297273;
    public static final int ID_7F0903FA = 2131297274;
    public static final int ID_7F0903FB = 2131297275;
    public static final int ID_7F0903FC = 2131297276;
    public static final int ID_7F0903FD = 2131297277;
    public static final int ID_7F0903FE = 2131297278;
    public static final int ID_7F0903FF = 2131297279;
    /**
     * 0x400 = 1024, so ID_7F090400 = 2131296256 + 1024 = 2131297280. A name that mixes up letter
     * case or digits still refers to the same number; only the value counts.
     */
    public static final int ID_7F090400 = 2131297280;
    public static final int ID_7F090401 = 2131297281;
    public static final int ID_7F090403 = 2131297283;
    public static final int ID_7F090404 = 2131297284;
    public static final int ID_7F090405 = 2131297285;
    public static final int ID_7F090406 = 2131297286;
    public static final int ID_7F090407 = 2131297287;
    public static final int ID_7F090408 = 2131297288;
    public static final int ID_7F090409 = 2131297289;
    public static final int ID_7F09040A = 2131297290;
    public static final int ID_7F09040B = 2131297291;
    public static final int ID_7F09040C = 2131297292;
    public static final int ID_7F09040E = 2131297294;
    public static final int ID_7F09040F = 2131297295;
    public static final int ID_7F090410 = 2131297296;
    public static final int ID_7F090411 = 2131297297;
    public static final int ID_7F090412 = 2131297298;
    public static final int ID_7F090413 = 2131297299;
    public static final int ID_7F090414 = 2131297300;
    public static final int ID_7F090415 = 2131297301;
    public static final int ID_7F09041D = 2131297309;
    public static final int ID_7F09041E = 2131297310;
    public static final int ID_7F090425 = 2131297317;
    public static final int ID_7F090426 = 2131297318;
    public static final int ID_7F090427 = 2131297319;
    public static final int ID_7F090428 = 2131297320;
    public static final int ID_7F090429 = 2131297321;
    public static final int ID_7F09042A = 2131297322;
    public static final int ID_7F09042B = 2131297323;
    public static final int ID_7F09042C = 2131297324;
    public static final int ID_7F09042D = 2131297325;
    public static final int ID_7F090431 = 2131297329;
    public static final int ID_7F090432 = 2131297330;
    public static final int ID_7F090433 = 2131297331;
    public static final int ID_7F090434 = 2131297332;
    public static final int ID_7F090435 = 2131297333;
    public static final int ID_7F090436 = 2131297334;
    public static final int ID_7F090437 = 2131297335;
    public static final int ID_7F090438 = 2131297336;
    public static final int ID_7F090439 = 2131297337;
    public static final int ID_7F09043A = 2131297338;
    public static final int ID_7F09043E = 2131297342;
    public static final int ID_7F09043F = 2131297343;
    public static final int ID_7F090440 = 2131297344;
    public static final int ID_7F090441 = 2131297345;
    public static final int ID_7F090442 = 2131297346;
    public static final int ID_7F090443 = 2131297347;
    public static final int ID_7F090444 = 2131297348;
    public static final int ID_7F090445 = 2131297349;
    public static final int ID_7F090446 = 2131297350;
    public static final int ID_7F090448 = 2131297352;
    public static final int ID_7F090449 = 2131297353;
    public static final int ID_7F09044C = 2131297356;
    public static final int ID_7F09044D = 2131297357;
    public static final int ID_7F09044E = 2131297358;
    public static final int ID_7F09044F = 2131297359;
    public static final int ID_7F090455 = 2131297365;
    public static final int ID_7F090456 = 2131297366;
    public static final int ID_7F090457 = 2131297367;
    /**
     * The jump from 0x457 to 0x488 is 49, matching 2131297367 + 49 = 2131297416.
     */
    public static final int ID_7F090488 = 2131297416;
    public static final int ID_7F09048A = 2131297418;
    public static final int ID_7F09048B = 2131297419;
    public static final int ID_7F09048C = 2131297420;
    public static final int ID_7F09048D = 2131297421;
    public static final int ID_7F09048E = 2131297422;
    public static final int ID_7F09048F = 2131297423;
    public static final int ID_7F090490 = 2131297424;
    public static final int ID_7F090491 = 2131297425;
    public static final int ID_7F090492 = 2131297426;
    public static final int ID_7F090493 = 2131297427;
    public static final int ID_7F090494 = 2131297428;
    public static final int ID_7F090495 = 2131297429;
    public static final int ID_7F090498 = 2131297432;
    public static final int ID_7F090499 = 2131297433;
    public static final int ID_7F09049A = 2131297434;
    public static final int ID_7F09049C = 2131297436;
    /**
     * This is the largest entry: 0x4A4 = 1188, so the value is 2131296256 + 1188 = 2131297444.
     */
    public static final int ID_7F0904A4 = 2131297444;
}
