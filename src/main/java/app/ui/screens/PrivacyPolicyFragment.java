/*
 * Consent slide that shows the current consent status, a link that opens the privacy policy in
 * MyWebView, and two radio options that record the user's choice. onCreateView inflates the layout
 * and keeps the view fields. onActivityCreated then calls bindConsentState, but only when a
 * context is available. Choosing an option writes the consent status and a chosen flag to a
 * private preferences file, updates the status text and shows a toast.
 * LocationPermissionActivity.runStartupChecks adds this slide when
 * EqMainActivity.isConsentNotGiven reports true.
 */
package app.ui.screens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bravotro.android.earthquakestracker.ColorIds;
import com.bravotro.android.earthquakestracker.EqMainActivity;
import com.bravotro.android.earthquakestracker.LayoutIds;
import com.bravotro.android.earthquakestracker.MyWebView;
import com.bravotro.android.earthquakestracker.StringIds;
import com.bravotro.android.earthquakestracker.ViewIds;

import agency.tango.materialintroscreen.SlideFragment;

/**
 * Consent slide. backgroundColor and buttonsColor return its colours, canMoveFurther reports
 * whether a choice was made, and cantMoveFurtherErrorMessage returns its message.
 */
public class PrivacyPolicyFragment extends SlideFragment
{
	/**
	 * These fields are set in onCreateView and are null before it; both bindConsentState and
	 * canMoveFurther read them.
	 */
	private TextView consentStatus;
    private TextView policyLink;
	private RadioButton consentOffButton; 
	private RadioButton consentOnButton;
	private RadioGroup consentGroup;

    /**
     * Wires the views to the stored consent state. The context passed in is also the one the radio
     * listener uses for its preference writes.
     */
    private void bindConsentState(final Context context)
    {
        SpannableString content = new SpannableString(
                "Privacy Policy");
        // The underline spans the whole text, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        policyLink.setText(content);

        // The not-chosen state takes precedence: the granted check matters only once a choice
        // exists, and a choice that was not a grant shows as declined.
        boolean consentNotGiven = EqMainActivity.isConsentNotGiven(context);
        boolean consentStatusGranted = EqMainActivity
                .isConsentStatusGranted(context);
        if (consentNotGiven)
        {
            consentStatus.setText(getString(StringIds.consentNotChosen));
        }
        else if (consentStatusGranted)
        {
            consentStatus.setText(getString(StringIds.consentGrantedStatus));
        }
        else
        {
            consentStatus.setText(getString(StringIds.consentDeclinedStatus));
        }

        policyLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String privacyUrl = getString(StringIds.privacyPolicyUrl);
                // The policy URL reaches MyWebView as the "myUrl" extra.
                Intent myWebIntent = new Intent(getContext(), MyWebView.class);
                myWebIntent.putExtra("myUrl", privacyUrl);
                startActivity(myWebIntent);
            }
        });

        consentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            { 

                // Both options write the same two keys and differ only in the status value. Any
                // other checked id, such as -1 when the group is cleared, writes nothing.
                if (checkedId == ViewIds.consentOptionOff)
                {
                    SharedPreferences pref = context.
                            getSharedPreferences("FIREBASE_CONSENT_PREF", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(
                            "FIREBASE_CONSENT_PREF_KEY_CONSENT_STATUS",
                            false);
                    editor.putBoolean(
                            "FIREBASE_CONSENT_PREF_KEY_CONSENT_WAS_GIVVEN",
                            true);
                    // commit writes synchronously, so the stored choice is in place before the
                    // status text and toast change.
                    editor.commit();

                    consentStatus.setText(getString(StringIds.consentDeclinedStatus));   
                    Toast.makeText(
                            getContext(),
                            getString(StringIds.consentDeclinedToast),
                            Toast.LENGTH_LONG).show(); 
                }
                else if (checkedId == ViewIds.consentOptionOn)
                { 
                    SharedPreferences pref = context.getSharedPreferences(
                            "FIREBASE_CONSENT_PREF",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(
                            "FIREBASE_CONSENT_PREF_KEY_CONSENT_STATUS",
                            true);
                    editor.putBoolean(
                            "FIREBASE_CONSENT_PREF_KEY_CONSENT_WAS_GIVVEN",
                            true);
                    // Same synchronous write as the decline branch, with the status stored as
                    // true.
                    editor.commit();
                    consentStatus.setText(getString(StringIds.consentGrantedStatus));
                    Toast.makeText(getContext(),
                            getString(StringIds.consentGrantedToast),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public int backgroundColor()
    {
        return ColorIds.settingsSlideColor;
    }

    @Override
    public int buttonsColor()
    {
        return ColorIds.settingsSlideAccentColor;
    }

    @Override
    public boolean canMoveFurther()
    {
        // Reads the buttons rather than the stored preference, so only an option checked on the
        // slide as shown lets the intro advance.
        return consentOffButton.isChecked() || consentOnButton.isChecked();
    }

    @Override
    public String cantMoveFurtherErrorMessage()
    {
        return getString(StringIds.privacySlideMessage);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // With no context nothing is bound, and the link and options then have no listeners.
        final Context context = getContext();
		if (context != null)
		{
            bindConsentState(context);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View result = inflater.inflate(LayoutIds.privacyPolicySlide, container, false);
		// These lookups must succeed before onActivityCreated runs, because bindConsentState uses
		// every field set here.
		consentStatus =  result.findViewById(ViewIds.consentStatusText);
		policyLink =  result.findViewById(ViewIds.privacyPolicyLink);
		consentOffButton =  result.findViewById(ViewIds.consentOptionOff);
		consentOnButton =  result.findViewById(ViewIds.consentOptionOn);
		consentGroup =  result.findViewById(ViewIds.consentRadioGroup);
		return result;
	}
}
