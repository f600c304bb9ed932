package com.bravotro.android.earthquakestracker;

// Generated view resource identifiers
public final class ResourceIds {
    /**
     * Each field is a compile-time constant, so javac copies the number into every class that
     * reads it. After changing a value, rebuild those readers too, or they keep the old number.
     */
    public static final int resourceIdA = 2131296392;
    public static final int resourceIdA0 = 2131296583;
    public static final int resourceIdA1 = 2131296799;
    public static final int resourceIdA2 = 2131297031;
    public static final int resourceIdB = 2131296393;
    public static final int resourceIdB0 = 2131296584;
    public static final int resourceIdB1 = 2131296803;
    public static final int resourceIdB2 = 2131297032;
    public static final int resourceIdC = 2131296394;
    public static final int resourceIdC0 = 2131296585;
    public static final int resourceIdC1 = 2131296805;
    public static final int resourceIdC2 = 2131297033;
    public static final int resourceIdD = 2131296395;
    public static final int resourceIdD0 = 2131296586;
    public static final int resourceIdD1 = 2131296806;
    public static final int resourceIdD2 = 2131297034;
    public static final int resourceIdE = 2131296396;
    public static final int resourceIdE0 = 2131296587;
    public static final int resourceIdE1 = 2131296807;
    public static final int resourceIdE2 = 2131297035;
    public static final int resourceIdF = 2131296397;
    public static final int resourceIdF0 = 2131296588;
    public static final int resourceIdF1 = 2131296808;
    public static final int resourceIdF2 = 2131297036;
    public static final int resourceIdG = 2131296398;
    public static final int resourceIdG0 = 2131296591;
    public static final int resourceIdG1 = 2131296814;
    public static final int resourceIdG2 = 2131297037;
    public static final int resourceIdH = 2131296399;
    public static final int resourceIdH0 = 2131296592;
    public static final int resourceIdH1 = 2131296816;
    public static final int resourceIdH2 = 2131297038;
    public static final int resourceIdI = 2131296400;
    public static final int resourceIdI0 = 2131296593;
    public static final int resourceIdI1 = 2131296824;
    public static final int resourceIdI2 = 2131297039;
    public static final int resourceIdJ = 2131296401;
    public static final int resourceIdJ0 = 2131296596;
    public static final int resourceIdJ1 = 2131296864;
    public static final int resourceIdJ2 = 2131297040;
    public static final int resourceIdK = 2131296402;
    public static final int resourceIdK0 = 2131296606;
    public static final int resourceIdK1 = 2131296876;
    public static final int resourceIdK2 = 2131297041;
    public static final int resourceIdL = 2131296403;
    public static final int resourceIdL0 = 2131296607;
    public static final int resourceIdL1 = 2131296889;
    public static final int resourceIdL2 = 2131297042;
    public static final int resourceIdM = 2131296404;
    public static final int resourceIdM0 = 2131296608;
    public static final int resourceIdM1 = 2131296890;
    public static final int resourceIdM2 = 2131297043;
    public static final int resourceIdN = 2131296405;
    public static final int resourceIdN0 = 2131296609;
    public static final int resourceIdN1 = 2131296891;
    public static final int resourceIdN2 = 2131297044;
    /**
     * The run breaks here: resourceIdN is 2131296405 and resourceIdO is 2131296415, a gap of 10.
     */
    public static final int resourceIdO = 2131296415;
    public static final int resourceIdO0 = 2131296610;
    public static final int resourceIdO1 = 2131296892;
    public static final int resourceIdO2 = 2131297045;
    public static final int resourceIdP = 2131296416;
    public static final int resourceIdP0 = 2131296612;
    public static final int resourceIdP1 = 2131296893;
    public static final int resourceIdP2 = 2131297047;
    /**
     * Another gap: resourceIdP is 2131296416 and resourceIdQ is 2131296425, so Q is not P plus
     * one.
     */
    public static final int resourceIdQ = 2131296425;
    public static final int resourceIdQ0 = 2131296614;
    public static final int resourceIdQ1 = 2131296894;
    public static final int resourceIdQ2 = 2131297048;
    public static final int resourceIdR = 2131296426;
    public static final int resourceIdR0 = 2131296616;
    public static final int resourceIdR1 = 2131296895;
    public static final int resourceIdR2 = 2131297049;
    public static final int resourceIdS = 2131296427;
    public static final int resourceIdS0 = 2131296617;
    public static final int resourceIdS1 = 2131296896;
    public static final int resourceIdS2 = 2131297052;
    public static final int resourceIdT = 2131296428;
    public static final int resourceIdT0 = 2131296620;
    public static final int resourceIdT1 = 2131296897;
    public static final int resourceIdT2 = 2131297054;
    public static final int resourceIdU = 2131296429;
    public static final int resourceIdU0 = 2131296621;
    public static final int resourceIdU1 = 2131296898;
    public static final int resourceIdU2 = 2131297056;
    public static final int resourceIdV = 2131296430;
    public static final int resourceIdV0 = 2131296631;
    public static final int resourceIdV1 = 2131296899;
    public static final int resourceIdV2 = 2131297057;
    public static final int resourceIdW = 2131296431;
    public static final int resourceIdW0 = 2131296632;
    public static final int resourceIdW1 = 2131296900;
    public static final int resourceIdW2 = 2131297058;
    public static final int resourceIdX = 2131296432;
    public static final int resourceIdX0 = 2131296634;
    public static final int resourceIdX1 = 2131296901;
    public static final int resourceIdX2 = 2131297059;
    /**
     * resourceIdX is 2131296432 but resourceIdY is 2131296449, a gap of 17.
     */
    public static final int resourceIdY = 2131296449;
    public static final int resourceIdY0 = 2131296635;
    public static final int resourceIdY1 = 2131296902;
    public static final int resourceIdY2 = 2131297060;
    public static final int resourceIdZ = 2131296450;
    public static final int resourceIdZ0 = 2131296636;
    public static final int resourceIdZ1 = 2131296903;
    public static final int resourceIdZ2 = 2131297061;
    /**
     * Declaration order is not numeric order. Each Small series sits just below the uppercase
     * series with the same suffix. For example, resourceIdSmallA (2131296308) is below resourceIdA
     * (2131296392), and resourceIdSmallZ0 (2131296582) is one below resourceIdA0 (2131296583).
     */
    public static final int resourceIdSmallA = 2131296308;
    public static final int resourceIdSmallA0 = 2131296475;
    public static final int resourceIdSmallA1 = 2131296637;
    public static final int resourceIdSmallA2 = 2131296927;
    public static final int resourceIdSmallA3 = 2131297062;
    public static final int resourceIdSmallB = 2131296318;
    public static final int resourceIdSmallB0 = 2131296476;
    public static final int resourceIdSmallB1 = 2131296638;
    public static final int resourceIdSmallB2 = 2131296929;
    public static final int resourceIdSmallB3 = 2131297063;
    public static final int resourceIdSmallC = 2131296320;
    public static final int resourceIdSmallC0 = 2131296477;
    public static final int resourceIdSmallC1 = 2131296641;
    public static final int resourceIdSmallC2 = 2131296951;
    public static final int resourceIdSmallC3 = 2131297066;
    public static final int resourceIdSmallD = 2131296324;
    public static final int resourceIdSmallD0 = 2131296478;
    public static final int resourceIdSmallD1 = 2131296642;
    public static final int resourceIdSmallD2 = 2131296976;
    public static final int resourceIdSmallD3 = 2131297067;
    public static final int resourceIdSmallE = 2131296328;
    public static final int resourceIdSmallE0 = 2131296479;
    public static final int resourceIdSmallE1 = 2131296643;
    public static final int resourceIdSmallE2 = 2131296982;
    public static final int resourceIdSmallE3 = 2131297070;
    public static final int resourceIdSmallF = 2131296329;
    public static final int resourceIdSmallF0 = 2131296480;
    public static final int resourceIdSmallF1 = 2131296644;
    public static final int resourceIdSmallF2 = 2131296983;
    public static final int resourceIdSmallF3 = 2131297071;
    public static final int resourceIdSmallG = 2131296330;
    public static final int resourceIdSmallG0 = 2131296481;
    public static final int resourceIdSmallG1 = 2131296645;
    public static final int resourceIdSmallG2 = 2131296984;
    public static final int resourceIdSmallG3 = 2131297072;
    public static final int resourceIdSmallH = 2131296332;
    public static final int resourceIdSmallH0 = 2131296482;
    public static final int resourceIdSmallH1 = 2131296646;
    public static final int resourceIdSmallH2 = 2131296985;
    public static final int resourceIdSmallH3 = 2131297073;
    public static final int resourceIdSmallI = 2131296372;
    public static final int resourceIdSmallI0 = 2131296496;
    public static final int resourceIdSmallI1 = 2131296648;
    public static final int resourceIdSmallI2 = 2131296986;
    public static final int resourceIdSmallI3 = 2131297074;
    public static final int resourceIdSmallJ = 2131296373;
    public static final int resourceIdSmallJ0 = 2131296497;
    public static final int resourceIdSmallJ1 = 2131296650;
    public static final int resourceIdSmallJ2 = 2131296987;
    public static final int resourceIdSmallJ3 = 2131297075;
    public static final int resourceIdSmallK = 2131296374;
    public static final int resourceIdSmallK0 = 2131296513;
    public static final int resourceIdSmallK1 = 2131296652;
    public static final int resourceIdSmallK2 = 2131296988;
    public static final int resourceIdSmallK3 = 2131297076;
    public static final int resourceIdSmallL = 2131296375;
    public static final int resourceIdSmallL0 = 2131296523;
    public static final int resourceIdSmallL1 = 2131296655;
    public static final int resourceIdSmallL2 = 2131296989;
    public static final int resourceIdSmallL3 = 2131297077;
    public static final int resourceIdSmallM = 2131296376;
    public static final int resourceIdSmallM0 = 2131296524;
    public static final int resourceIdSmallM1 = 2131296656;
    public static final int resourceIdSmallM2 = 2131296990;
    public static final int resourceIdSmallM3 = 2131297079;
    public static final int resourceIdSmallN = 2131296377;
    public static final int resourceIdSmallN0 = 2131296525;
    public static final int resourceIdSmallN1 = 2131296675;
    public static final int resourceIdSmallN2 = 2131296991;
    public static final int resourceIdSmallN3 = 2131297083;
    public static final int resourceIdSmallO = 2131296378;
    public static final int resourceIdSmallO0 = 2131296526;
    public static final int resourceIdSmallO1 = 2131296676;
    public static final int resourceIdSmallO2 = 2131296994;
    public static final int resourceIdSmallO3 = 2131297084;
    public static final int resourceIdSmallP = 2131296379;
    public static final int resourceIdSmallP0 = 2131296527;
    public static final int resourceIdSmallP1 = 2131296678;
    public static final int resourceIdSmallP2 = 2131296995;
    public static final int resourceIdSmallP3 = 2131297086;
    public static final int resourceIdSmallQ = 2131296381;
    public static final int resourceIdSmallQ0 = 2131296528;
    public static final int resourceIdSmallQ1 = 2131296682;
    public static final int resourceIdSmallQ2 = 2131296996;
    public static final int resourceIdSmallQ3 = 2131297089;
    public static final int resourceIdSmallR = 2131296382;
    public static final int resourceIdSmallR0 = 2131296529;
    public static final int resourceIdSmallR1 = 2131296687;
    public static final int resourceIdSmallR2 = 2131296997;
    public static final int resourceIdSmallR3 = 2131297090;
    public static final int resourceIdSmallS = 2131296383;
    public static final int resourceIdSmallS0 = 2131296530;
    public static final int resourceIdSmallS1 = 2131296688;
    public static final int resourceIdSmallS2 = 2131296998;
    public static final int resourceIdSmallS3 = 2131297108;
    /**
     * From here the Small series jump: resourceIdSmallS0 is 2131296530 and resourceIdSmallT0 is
     * 2131296548.
     */
    public static final int resourceIdSmallT = 2131296384;
    public static final int resourceIdSmallT0 = 2131296548;
    public static final int resourceIdSmallT1 = 2131296724;
    public static final int resourceIdSmallT2 = 2131297024;
    public static final int resourceIdSmallT3 = 2131297109;
    public static final int resourceIdSmallU = 2131296385;
    public static final int resourceIdSmallU0 = 2131296549;
    public static final int resourceIdSmallU1 = 2131296750;
    public static final int resourceIdSmallU2 = 2131297025;
    public static final int resourceIdSmallU3 = 2131297110;
    public static final int resourceIdSmallV = 2131296386;
    public static final int resourceIdSmallV0 = 2131296550;
    public static final int resourceIdSmallV1 = 2131296776;
    public static final int resourceIdSmallV2 = 2131297026;
    public static final int resourceIdSmallW = 2131296388;
    public static final int resourceIdSmallW0 = 2131296558;
    public static final int resourceIdSmallW1 = 2131296795;
    public static final int resourceIdSmallW2 = 2131297027;
    public static final int resourceIdSmallX = 2131296389;
    public static final int resourceIdSmallX0 = 2131296580;
    public static final int resourceIdSmallX1 = 2131296796;
    public static final int resourceIdSmallX2 = 2131297028;
    public static final int resourceIdSmallY = 2131296390;
    public static final int resourceIdSmallY0 = 2131296581;
    public static final int resourceIdSmallY1 = 2131296797;
    public static final int resourceIdSmallY2 = 2131297029;
    public static final int resourceIdSmallZ = 2131296391;
    public static final int resourceIdSmallZ0 = 2131296582;
    public static final int resourceIdSmallZ1 = 2131296798;
    public static final int resourceIdSmallZ2 = 2131297030;

    // Named view ids read by the code
    public static final int bomIotwmsCard = R.id.bomIotwmsCard;
    public static final int bomTsunamiCard = R.id.bomTsunamiCard;
    public static final int inatewsCard = R.id.inatewsCard;
    public static final int incoisCard = R.id.incoisCard;
    public static final int jmaCard = R.id.jmaCard;
    public static final int ntwcCard = R.id.ntwcCard;
    public static final int pageWebView = R.id.pageWebView;
    public static final int tsunamiGovCard = R.id.tsunamiGovCard;
}
