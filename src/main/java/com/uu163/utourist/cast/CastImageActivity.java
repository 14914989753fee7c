/*
 * Shows the images of one broadcast full-screen in a swipeable banner. onCreate reads the
 * broadcast JSON and a start index from the intent extras, and initBanner fills the banner from
 * the broadcast's "imgList" array. It then opens the banner at that index, and a tap anywhere
 * closes the screen. Any failure while reading the extras or parsing the JSON is caught and only
 * printed.
 */
package com.uu163.utourist.cast;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.valrivio.common.utils.AsyncImageLoader;
import com.valrivio.uiparts.imageview.NetImageBanner;
import com.uu163.utourist.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 描述：广播的图片显示  */
public class CastImageActivity extends Activity
{
    /* 加载图片 */
    private AsyncImageLoader mLoader = new AsyncImageLoader();

    /*** 初始化函数 */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cast_image);            

        try
        {
            int              index = getIntent().getExtras().getInt ("index");
            JSONObject cast_item = new JSONObject( getIntent().getExtras().getString("cast"));
            // The index is the position of the tapped image within "imgList", as sent by the list
            // screen's image grid.
            initBanner( cast_item, index );
        }
        catch( Exception e )
        {
        	e.printStackTrace(); 
        }
    }
    
    /** 初始化图像滚动条 */
    private void initBanner( JSONObject cast, int index ) throws JSONException
    {
    	NetImageBanner banner = (NetImageBanner) findViewById(R.id.banner);
		banner.setImageScaleType( ImageView.ScaleType.FIT_CENTER );
		
		JSONArray imgList = cast.getJSONArray("imgList");
		// Each entry of "imgList" is taken as an image URL; all of them share the one loader held
		// by this activity.
		for( int i = 0; i < imgList.length(); i++ )
			banner.addItem( imgList.getString(i), true, mLoader, "");

		banner.setOnItemClickListener(new NetImageBanner.OnItemClickListener() {
			@Override
			public void onClick(NetImageBanner item, int which, Object custom) {
				// A tap on any image closes this screen and returns to the list.
				finish();
			}
		});
		
		banner.updateLayout();
		banner.showImageAt(index);
    }    
}
