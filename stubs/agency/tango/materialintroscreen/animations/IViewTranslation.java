// Stand-in for material-intro-screen (agency.tango.materialintroscreen, not served by any
// registry): the translation applied to one of the intro's buttons as the slides move.
package agency.tango.materialintroscreen.animations;

import android.view.View;

public interface IViewTranslation {
    /** Called with 0 when the view is fully out and 1 when it is fully in. */
    void translate(View view, float percentage);
}
