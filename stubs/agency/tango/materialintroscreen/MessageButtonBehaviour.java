// Stand-in for material-intro-screen (agency.tango.materialintroscreen, not served by any
// registry): the text and action of the message button that a slide shows.
package agency.tango.materialintroscreen;

import android.view.View;

public class MessageButtonBehaviour {
    private final View.OnClickListener clickListener;
    private final String messageButtonText;

    public MessageButtonBehaviour(View.OnClickListener clickListener, String messageButtonText) {
        this.clickListener = clickListener;
        this.messageButtonText = messageButtonText;
    }

    View.OnClickListener getClickListener() {
        return clickListener;
    }

    String getMessageButtonText() {
        return messageButtonText;
    }
}
