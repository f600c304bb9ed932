// Stand-in for material-intro-screen's MaterialIntroActivity (agency.tango.materialintroscreen,
// not served by any registry). Only what this app calls: addSlide, showMessage, onFinish and
// getBackButtonTranslationWrapper. It pages through the slides with its next and back buttons,
// holds a slide until canMoveFurther(), shows the slide's message button and messages, and calls
// onFinish() and finishes after the last slide. Views have framework ids: next = button1,
// back = button2, message button = button3, message text = message, slides = widget_frame.
package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import agency.tango.materialintroscreen.animations.ViewTranslationWrapper;

public class MaterialIntroActivity extends AppCompatActivity {
    private final List<SlideFragment> slides = new ArrayList<>();
    private final List<MessageButtonBehaviour> messageButtonBehaviours = new ArrayList<>();
    private int position = 0;
    private LinearLayout root;
    private FrameLayout slidesFrame;
    private TextView messageView;
    private Button messageButton;
    private Button backButton;
    private Button nextButton;
    private ViewTranslationWrapper backButtonTranslationWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The subclass adds its slides anew on every create, so saved fragments are not restored.
        super.onCreate(null);
        // Slides change only through the buttons here; the library holds them in a view pager that
        // the user can also swipe.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        slidesFrame = new FrameLayout(this);
        slidesFrame.setId(android.R.id.widget_frame);
        root.addView(slidesFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        messageView = new TextView(this);
        messageView.setId(android.R.id.message);
        messageView.setVisibility(View.GONE);
        root.addView(messageView);
        messageButton = new Button(this);
        messageButton.setId(android.R.id.button3);
        messageButton.setVisibility(View.GONE);
        root.addView(messageButton);
        LinearLayout buttons = new LinearLayout(this);
        backButton = new Button(this);
        backButton.setId(android.R.id.button2);
        backButton.setText("Back");
        backButton.setOnClickListener(v -> {
            if (position > 0) {
                showSlide(position - 1);
            }
        });
        nextButton = new Button(this);
        nextButton.setId(android.R.id.button1);
        nextButton.setText("Next");
        nextButton.setOnClickListener(v -> moveForward());
        buttons.addView(backButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(nextButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        backButtonTranslationWrapper = new ViewTranslationWrapper(backButton);
        setContentView(root);
    }

    public void addSlide(SlideFragment slideFragment) {
        addSlide(slideFragment, null);
    }

    public void addSlide(SlideFragment slideFragment, MessageButtonBehaviour messageButtonBehaviour) {
        slides.add(slideFragment);
        messageButtonBehaviours.add(messageButtonBehaviour);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .add(slidesFrame.getId(), slideFragment);
        if (slides.size() > 1) {
            transaction.hide(slideFragment);
        }
        transaction.commit();
        showSlide(position);
    }

    public ViewTranslationWrapper getBackButtonTranslationWrapper() {
        return backButtonTranslationWrapper;
    }

    /** Shows a message under the current slide until another slide shows. */
    public void showMessage(String message) {
        // The message stays in a TextView until another slide shows, where the library shows it
        // briefly in a Snackbar.
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /** Called once the user moves past the last slide; the activity then finishes. */
    public void onFinish() {
    }

    private void moveForward() {
        if (slides.isEmpty()) {
            onFinish();
            finish();
            return;
        }
        SlideFragment slide = slides.get(position);
        if (!slide.canMoveFurther()) {
            showMessage(slide.cantMoveFurtherErrorMessage());
        } else if (position == slides.size() - 1) {
            onFinish();
            finish();
        } else {
            showSlide(position + 1);
        }
    }

    private void showSlide(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < slides.size(); i++) {
            if (i == index) {
                transaction.show(slides.get(i));
            } else {
                transaction.hide(slides.get(i));
            }
        }
        transaction.commit();
        position = index;

        SlideFragment slide = slides.get(index);
        if (slide.backgroundColor() != 0) {
            root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        }
        if (slide.buttonsColor() != 0) {
            int color = ContextCompat.getColor(this, slide.buttonsColor());
            backButton.setTextColor(color);
            nextButton.setTextColor(color);
            messageButton.setTextColor(color);
        }
        MessageButtonBehaviour behaviour = messageButtonBehaviours.get(index);
        if (behaviour != null) {
            messageButton.setText(behaviour.getMessageButtonText());
            messageButton.setOnClickListener(behaviour.getClickListener());
            messageButton.setVisibility(View.VISIBLE);
        } else {
            messageButton.setVisibility(View.GONE);
        }
        messageView.setVisibility(View.GONE);
        backButton.setEnabled(index > 0);
        // Only the end values 0 or 1 reach the translation here, once per slide change; the
        // library calls it with the fraction of the swipe as the pages move.
        backButtonTranslationWrapper.enterTranslate(index > 0 ? 1f : 0f);
        nextButton.setText(index == slides.size() - 1 ? "Finish" : "Next");
    }
}
