/*
 * Converts a buffer of 3-byte RGB pixels into an Android Bitmap. convertByteToColor mirrors each
 * 102-pixel row left to right and packs every pixel as an opaque ARGB int. It then copies the
 * pixels into a fixed 126 by 102 grid; TIMES is 1, so nothing is enlarged. createMyBitmap builds
 * an ARGB_8888 bitmap from that array and rotates it 180 degrees, which together with the row
 * mirroring flips the image vertically.
 */
package slam.ajni;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class MyBitmap 
{
    public static final int TIMES = 1;//中心形式绘图放大倍数，让图像更清楚
    public static final int WIDTHS = 102;
    public static final int HEIGHTS = 126;
    public static Bitmap createMyBitmap(byte[] buff,int width, int height)
    {
        /**
         * colors[] –
         * 作为像素颜色源的RGB颜色池.
         *
         * offset –
         * 这是大颜色数组中开始颜色的索引 (不是位图).
         *
         * stride –
         * 就如在2D数组中，这是每一行需要跳过的颜色值条数.
         *
         * (必须是正数).
         *
         * width –
         * 位图的宽度
         *
         * height –
         * 位图的高度
         *
         * config –
         * 每一个像素点的配置信息，必须是5个值中的一个（ALPHA_8, RGB_565, ARGB_8888, 或 ARGB_4444。注意，如果指定Bitmap.Config.ARGB_8888，每个像素将占4个字节;
         *      如果指定Bitmap.Config.ARGB_4444，每个像素将占2个字节;如果指定Bitmap.Config.RGB_565，每个像素将占2个字节）.
         */
        int[] colors = convertByteToColor(buff);
        if(colors == null){
            return null;
        }

        // The stride equals width, so the color array must hold at least width * height entries;
        // it always has HEIGHTS * WIDTHS * TIMES * TIMES.
        Bitmap oldbitmap=Bitmap.createBitmap(colors, 0, width, width*TIMES, height*TIMES, Bitmap.Config.ARGB_8888 );

        //图像处理
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRotate(180);
        float scale = 1;
        // A scale of 1 leaves the size unchanged.
        matrix.postScale(scale, scale);

        // A 180-degree rotation keeps the width and height; true enables bilinear filtering.
        return Bitmap.createBitmap(oldbitmap, 0, 0, oldbitmap.getWidth(), oldbitmap.getHeight(), matrix, true);
    }
    //byte转int
    public static int convertByteToInt(byte data) {
        //这里加上一段判断，int类型的data大于等于128时为负数，此时赋值给一个byte型则会导致bit的丢失
        int highBit = (data >> 4) & 0x0F;
        int lowBit = data & 0x0F;
        return (highBit * 16 + lowBit);
    }

    public static int[] convertByteToColor(byte[] buff){
        // An empty buffer returns null, which createMyBitmap passes on as a null bitmap.
        if(buff.length==0){
            return null;
        }
        if(buff.length%3!=0){

        }
        int[] color = new int[buff.length/3];
        // Only whole rows of WIDTHS pixels are filled; the pixels of a trailing partial row stay
        // 0, which is transparent.
        for(int i=0;i<color.length/WIDTHS;i++){
            int Start=(i+1)*WIDTHS;
            int End=i*WIDTHS;
            int k=WIDTHS;
            // Walks the source row from its last pixel to its first while the target index runs
            // from End upward; at j = Start-1, k is WIDTHS, so the last pixel lands at index End.
            for(int j=Start-1;j>=End;j--){
                int red=convertByteToInt(buff[j*3]);
                int green=convertByteToInt(buff[j*3+1]);
                int blue=convertByteToInt(buff[j*3+2]);
                color[Start-k] = red << 16 | green << 8 | blue | 0xFF000000;
                k--;
            }

        }

        //图像处理
        //按放大倍数居中
        int colornew[][] = new int[HEIGHTS][WIDTHS];


        for(int i = 0; i < color.length; i++)	//将放大倍数参数传入中心
        {
            // colornew has HEIGHTS rows, so color may hold at most HEIGHTS * WIDTHS pixels.
            int tmpX = i/WIDTHS;
            int tmpY = i%WIDTHS;

            for(int j =0; j < TIMES; j++)
            {
                for(int k =0; k < TIMES; k++)
                {
                    colornew[tmpX*TIMES+j][tmpY*TIMES+k] = color[i];
                }
            }
        }

        int colortmp[] = new int[HEIGHTS*WIDTHS*TIMES*TIMES];
        for(int i = 0; i < HEIGHTS; i++)		//由于得在int一维数组中作为颜色传入，需要处理
        {
            for(int j = 0; j < WIDTHS; j++)
            {
                // With TIMES equal to 1, the index reduces to i * WIDTHS + j, a plain row-major
                // copy.
                colortmp[i*WIDTHS* TIMES *TIMES +j] = colornew[i][j];
            }
        }
        return colortmp;
    }
}
