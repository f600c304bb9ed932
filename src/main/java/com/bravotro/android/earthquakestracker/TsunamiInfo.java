/*
 * Lists tsunami information sources as cards; tapping a card opens its fixed web address through
 * an ACTION_VIEW intent. openUrl first checks that some installed app can handle the intent and
 * shows a long "No browser" toast when none can.
 */
package com.bravotro.android.earthquakestracker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

public class TsunamiInfo extends Activity {

	public void openUrl(String url) {
		Uri webpage = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		// resolveActivity returns null when no app can handle the link, and startActivity would
		// then throw ActivityNotFoundException.
		if (intent.resolveActivity(getPackageManager()) != null) {
		    startActivity(intent);
		} else {
			Toast.makeText(this, "No browser", Toast.LENGTH_LONG).show();
		}		
	}
	CardView tsunamiGovCard;
	CardView ntwcCard;
	CardView jmaCard;
	CardView bomIotwmsCard;
	CardView bomTsunamiCard;
	CardView inatewsCard;
	CardView incoisCard;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each card below gets its own listener with a fixed address, so adding a source needs
		// both a card id in the layout and a listener here.
		setContentView(LayoutIds.tsunamiInfo);	
		
		tsunamiGovCard = findViewById(ResourceIds.tsunamiGovCard);
		tsunamiGovCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl("https://www.tsunami.gov/");
			}
		});
		
		ntwcCard =  findViewById(ResourceIds.ntwcCard);
		ntwcCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl("https://ntwc.ncep.noaa.gov/");
			}
		});
		
		jmaCard =  findViewById(ResourceIds.jmaCard);
		jmaCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl("http://www.jma.go.jp/en/distant_tsunami/WEPA40/indexo.html");
			}
		});
		
		bomIotwmsCard = findViewById(ResourceIds.bomIotwmsCard);
		bomIotwmsCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl("http://www.bom.gov.au/tsunami/iotwms/");
			}
		});
		
		bomTsunamiCard  = findViewById(ResourceIds.bomTsunamiCard);
		bomTsunamiCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl("http://www.bom.gov.au/tsunami");
			}
		});
		
		inatewsCard = findViewById(ResourceIds.inatewsCard);
		inatewsCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl("http://inatews.bmkg.go.id/?act=tsuevents");
			}
		});
		
		incoisCard = findViewById(ResourceIds.incoisCard);
		incoisCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl("https://incois.gov.in/tsunami/eqevents.jsp");
			}
		});

	}
	
}
