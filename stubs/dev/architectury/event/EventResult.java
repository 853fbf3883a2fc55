// Stand-in for Architectury's EventResult (not the real library): pass, or interrupt with a verdict.
package dev.architectury.event;

/**
 * Only pass and true or false interrupts exist; Architectury's EventResult also has
 * interruptDefault and isTrue.
 */
public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult TRUE = new EventResult(true, true);
    private static final EventResult FALSE = new EventResult(true, false);

    private final boolean interrupts;
    private final Boolean value;

    private EventResult(boolean interrupts, Boolean value) {
        this.interrupts = interrupts;
        this.value = value;
    }

    public static EventResult pass() { return PASS; }

    public static EventResult interruptTrue() { return TRUE; }

    public static EventResult interruptFalse() { return FALSE; }

    public boolean interruptsFurtherEvaluation() { return interrupts; }

    /** null when passed. */
    public Boolean value() { return value; }

    public boolean isFalse() { return Boolean.FALSE.equals(value); }

    @Override
    public String toString() { return interrupts ? "interrupt(" + value + ")" : "pass"; }
}
