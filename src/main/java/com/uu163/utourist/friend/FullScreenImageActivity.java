/*
 * Shows one image full screen, taken from the "url" extra when present, else from a Parcelable
 * "bitmap" extra. Any error while loading is logged and closes the activity, and doBack closes it
 * from a view click.
 */
package com.uu163.utourist.friend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valrivio.common.sketch.Sketch;
import com.uu163.utourist.R;

public class FullScreenImageActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_image);
		try{
			if(getIntent().hasExtra("url")){
				Sketch.set_niv(this, R.id.image, getIntent().getExtras().getString("url"));				
			}else{
				Sketch.set_iv((ImageView)findViewById(R.id.image), (Bitmap)getIntent().getExtras().getParcelable("bitmap"));
			}
		}catch(Exception e){e.printStackTrace();finish();}
	}
	public void doBack(View v){
		finish();
	}
}
