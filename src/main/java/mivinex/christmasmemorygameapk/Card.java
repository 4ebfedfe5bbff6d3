/*
 * Models one game card as an image button that starts out showing the default back image and can
 * show a picture drawable named "c" plus an index, then go back to the back image. Every image it
 * shows is scaled by the factor given at construction through resizeImage. A matched flag is kept
 * only for the caller to set and read.
 */
package mivinex.christmasmemorygameapk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;

public class Card extends AppCompatImageButton {

    private int id;
    private int cardWidth = 250;
    private int cardHeight = 250;

    private boolean matched = false;
    private Drawable defaultCardImageIcon = getResources().getDrawable(R.drawable.defaultcard);
    private Drawable resizedDefaultCardImageIcon = null;
    private Drawable resizedGameCardImageIcon = null;

    private double scaleFactorOfCard;

    Card(Context context, int id, double scaleFactorOfCard){
        super(context);
        // This calls the setId override below, so the id is kept in this class's own field, which
        // getId returns.
        setId(id);

        this.scaleFactorOfCard = scaleFactorOfCard;
        //將卡片設定為只有backgroung的圖樣
        resizedDefaultCardImageIcon = resizeImage(defaultCardImageIcon, scaleFactorOfCard);
        setBackground(resizedDefaultCardImageIcon);
    }

    public void setId(int id) {
        this.id = id;
    }
    public int getId() {
        return this.id;
    }

    //用於設定Card牌的配對情況，沒配對成功即維持false
    public void setMatched(boolean matchingCard) {
        matched = matchingCard;
    }
    public boolean getMatched() {
        return matched;
    }

    //將圖檔 c<index> 縮放後設定為此卡片的背景
    public void showPicture(int index, String packageName) {
        try {
            String resourceName = "c" + index;
            // getIdentifier returns 0 when no drawable has this name, so getDrawable throws, the
            // catch prints it, and the card keeps its current background.
            int imageIdentifier = getResources().getIdentifier(resourceName, "drawable", packageName);
            Drawable gotImage = getResources().getDrawable(imageIdentifier);

            //依照繪圖方式設定此 control 的背景
            resizedGameCardImageIcon = resizeImage(gotImage, scaleFactorOfCard);
            setBackground(resizedGameCardImageIcon);
        }
        catch(Exception ex) {
            System.out.println(ex);
        }
    }

    public void setPicture(int indexOfPictureseArray) {
    }
    //把開啟的圖還原為一開始預設的圖片背景
    public void hidePicture() {
        try {
            // The back image is loaded again here instead of reusing defaultCardImageIcon, and it
            // is scaled with the same factor as in the constructor.
            Drawable gotImage = getResources().getDrawable(R.drawable.defaultcard);

            //依照繪圖方式設定此 control 的背景
            resizedDefaultCardImageIcon = resizeImage(gotImage, scaleFactorOfCard);
            setBackground(resizedDefaultCardImageIcon);
        }
        catch(Exception ex) {
            System.out.println(ex);
        }
    }

    //依照scaledFactor縮放BitmapDrawable，其他類型原樣回傳
    public Drawable resizeImage(Drawable image, double scaledFactor) {
        if (image != null && image instanceof BitmapDrawable) {
            int sizeOfImageWidth = image.getIntrinsicWidth(); //回傳此drawbale類型（BitmapDrawable,ColorDrawable...）的原始固有寬度
            int sizeOfImageHeight = image.getIntrinsicHeight();

            Bitmap bitmap = ((BitmapDrawable) image).getBitmap(); //得到原圖
            // Each side is multiplied by the factor and rounded, so a 200x300 image at 1.25
            // becomes 250x375. The false argument turns off bilinear filtering.
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    (int) Math.round(sizeOfImageWidth * scaledFactor),
                    (int) Math.round(sizeOfImageHeight * scaledFactor), false);
            return new BitmapDrawable(getResources(), bitmap);
        }

        // Null input and drawables that are not bitmaps come back unscaled.
        return image;
    }

}
