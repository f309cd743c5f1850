/*
 * Draws a background three screen widths wide and slides it left a little every 10 ms, jumping
 * back to the start at a limit, as a scrolling backdrop. The Timer thread only posts messages; the
 * Handler, bound to the constructing thread's Looper, changes the offset and calls invalidate
 * there.
 */
package name.wwd.update;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.velverel.initerzhan.R;

import java.util.Timer;
import java.util.TimerTask;

public class MyImageView extends ImageView {

	//图片内容
    private Bitmap back,mBitmap;
    //x轴偏移坐标
    private double startX = 0;
    //动画定时器，视图离开窗口时停止
    private Timer timer = new Timer();

    public MyImageView(final Context context, AttributeSet attributeSet) {
    	 super(context, attributeSet);
    	 DisplayMetrics dm = getResources().getDisplayMetrics();
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
        back = BitmapFactory.decodeResource(context.getResources(), R.drawable.huodong);

        //3倍宽度的背景图片
        mBitmap = Bitmap.createScaledBitmap(back, 3 * screenWidth, screenHeight, true);
        
        final Handler handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				 switch( msg.what ) {
				 case 1:
					// Moves 0.09 px per tick until the offset reaches -80, which takes about 889
					// ticks or roughly 9 s at 10 ms, then resets to 0.
					if (((startX <= -80 ))) {
						startX = 0;
					} else {
						startX -= 0.09;
					}
					break;
				 }
				MyImageView.this.invalidate();
			}
			
		};
        
        timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 0,10);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer so it no longer posts to a detached view.
        timer.cancel();
    }

    @Override
    public void onDraw(Canvas canvas) {
			// Draws only the shifted bitmap; super.onDraw is not called, so any drawable set on
			// the ImageView is not painted.
			canvas.drawBitmap(mBitmap, (float) startX, 0, null);
    }
}
