package free.unblock.vpnpro.touch;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shrinks the image while it is pressed and restores it on release or cancel. It returns false so
 * the view's own touch handling still runs.
 */
public class ImageResizeTouchListener implements View.OnTouchListener {
    ImageView imageView;

    private int originalHeight;
    private int originalWidth;

    public ImageResizeTouchListener(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
            // Shrink the image to 90% while it is pressed
            originalHeight = imageView.getHeight();
            originalWidth = imageView.getWidth();

            // Example: 200x100 px becomes 180x90. The cast truncates, so 105 becomes 94.
            params.height = (int) (originalHeight * 0.9);
            params.width = (int) (originalWidth * 0.9);



            imageView.setLayoutParams(params);
        } else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
            // Release sets MATCH_PARENT instead of the saved original size.
            params.height = ViewGroup.LayoutParams.MATCH_PARENT ;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT ;
            imageView.setLayoutParams(params);
        }
        return false;
    }
}
