/*
 * Home screen for the pro build: it stores this package name in a private preferences file, shows
 * the licence agreement, sets the list layout, runs the base setup and loads data, then titles the
 * header with a vertical white-to-grey gradient.
 */
package dk.quamevan.recordbeater.pro;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.divideandconquer.Eula;

import dk.quamevan.recordbeater.common.ActivityHomeBase;

public class Start extends ActivityHomeBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		android.widget.Toast.makeText(this, "apkmania.com", android.widget.Toast.LENGTH_LONG).show(); 
		
        // Runs first in onCreate, so the package entry is written on every launch, before the
        // agreement dialog is shown.
        this.setTrialPreference();
        
        // Show the Eula
        alreadyAgreedToEula = Eula.show(this);
        
    	setContentView(R.layout.activitylist);		
		
        super.onCreate(savedInstanceState);
        
        fillData();
        
		TextView header = (TextView) this.findViewById(R.id.interval_header_top);
		header.setText(this.getString(R.string.app_name_full));
		
        // The gradient runs from y 0 to 26 pixels, and CLAMP keeps the grey for any text drawn
        // below that height.
        Shader textShader = new LinearGradient(0, 0, 0, 26,
				new int[] { Color.WHITE, Color.rgb(230, 230, 230) }, null, Shader.TileMode.CLAMP);
				header.getPaint().setShader(textShader);
    }
	
	protected void setTrialPreference () {
		SharedPreferences preferences = this.getSharedPreferences("Version", MODE_PRIVATE);
		// commit writes synchronously, so the value is saved before onCreate goes on.
		preferences.edit().putString("Package","dk.quamevan.recordbeater.pro").commit();
	}

}
