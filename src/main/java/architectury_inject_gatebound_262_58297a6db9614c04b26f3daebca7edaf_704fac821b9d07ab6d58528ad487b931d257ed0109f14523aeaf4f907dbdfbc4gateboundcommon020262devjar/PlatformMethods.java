/*
 * Reports a fixed platform target: getCurrentTarget always returns "fabric".
 */
package architectury_inject_gatebound_262_58297a6db9614c04b26f3daebca7edaf_704fac821b9d07ab6d58528ad487b931d257ed0109f14523aeaf4f907dbdfbc4gateboundcommon020262devjar;

public final class PlatformMethods {

    public static String getCurrentTarget() {
        return "fabric";
    }

}
