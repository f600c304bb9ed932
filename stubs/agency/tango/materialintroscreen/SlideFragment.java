// Stand-in for material-intro-screen (agency.tango.materialintroscreen, not served by any
// registry): one slide of the intro. Custom slides override the colours, the view and the gate
// (canMoveFurther); a built slide shows its image, title and description.
package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SlideFragment extends Fragment {
    static final String BACKGROUND_COLOR = "background_color";
    static final String BUTTONS_COLOR = "buttons_color";
    static final String IMAGE = "image";
    static final String TITLE = "title";
    static final String DESCRIPTION = "description";

    private Bundle args() {
        return getArguments() != null ? getArguments() : Bundle.EMPTY;
    }

    /** Colour resource of the slide's background; 0 for none. */
    public int backgroundColor() {
        return args().getInt(BACKGROUND_COLOR);
    }

    /** Colour resource of the intro's buttons while the slide shows; 0 for none. */
    public int buttonsColor() {
        return args().getInt(BUTTONS_COLOR);
    }

    /** The intro stays on this slide while this is false. */
    public boolean canMoveFurther() {
        return true;
    }

    /** The message shown when the user tries to leave while canMoveFurther() is false. */
    public String cantMoveFurtherErrorMessage() {
        return "Please complete this step first";
    }

    /** Slides here are built without a list of permissions, so there is none to grant. */
    public boolean hasAnyPermissionsToGrant() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        if (args().getInt(IMAGE) != 0) {
            ImageView image = new ImageView(inflater.getContext());
            image.setImageResource(args().getInt(IMAGE));
            layout.addView(image);
        }
        TextView title = new TextView(inflater.getContext());
        title.setText(args().getString(TITLE));
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        TextView description = new TextView(inflater.getContext());
        description.setText(args().getString(DESCRIPTION));
        description.setGravity(Gravity.CENTER);
        layout.addView(description);
        return layout;
    }
}
