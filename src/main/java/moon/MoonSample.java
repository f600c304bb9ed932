/*
 * A plain data holder for one moon-phase sample: public fields filled by the caller, with no logic
 * of its own.
 */
package moon;

/**
 * The moon's phase at one moment, as EqUtils computes it for the list, the map status icon and
 * the moon dialogs: the phase's name and label, the drawable that shows the phase, and the moon's
 * position (latitude, longitude). (The first commit also calls this class MoonPhase and its icon
 * id iconResId, iconIndex or index.)
 */
public class MoonSample {
    public String phaseName;
    public String label;
    /** Drawable id of the phase icon. */
    public int imageRes;
    public double latitude;
    public double longitude;
}
