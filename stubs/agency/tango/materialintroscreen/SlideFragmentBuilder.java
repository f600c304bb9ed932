// Stand-in for material-intro-screen (agency.tango.materialintroscreen, not served by any
// registry): builds a plain slide from colours, an image, a title and a description.
package agency.tango.materialintroscreen;

import android.os.Bundle;

public class SlideFragmentBuilder {
    private final Bundle arguments = new Bundle();

    public SlideFragmentBuilder backgroundColor(int colorRes) {
        arguments.putInt(SlideFragment.BACKGROUND_COLOR, colorRes);
        return this;
    }

    public SlideFragmentBuilder buttonsColor(int colorRes) {
        arguments.putInt(SlideFragment.BUTTONS_COLOR, colorRes);
        return this;
    }

    public SlideFragmentBuilder image(int drawableRes) {
        arguments.putInt(SlideFragment.IMAGE, drawableRes);
        return this;
    }

    public SlideFragmentBuilder title(String title) {
        arguments.putString(SlideFragment.TITLE, title);
        return this;
    }

    public SlideFragmentBuilder description(String description) {
        arguments.putString(SlideFragment.DESCRIPTION, description);
        return this;
    }

    /**
     * The library's builder also sets needed and possible permissions; with none here, no slide
     * asks for any.
     */
    public SlideFragment build() {
        SlideFragment slide = new SlideFragment();
        slide.setArguments(new Bundle(arguments));
        return slide;
    }
}
