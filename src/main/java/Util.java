/*
 * Holds static helpers. scaleImage resizes an Image by mapping each target pixel to a source pixel
 * and averaging that pixel's neighbours' colours. split cuts a string at every occurrence of a
 * character.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Util {
    // Scale an image
    public static Image scaleImage(Image source, int width, int height) {
        if(source == null) {
            return null;
        }

        int sourceHeight = source.getHeight();
        int sourceWidth = source.getWidth();

        // Don't try to scale it if it doesn't need to be
        if(sourceWidth <= width && sourceHeight <= height) {
            // The source is returned unchanged only when it fits both limits. If either side is
            // larger, the result is exactly width by height, which can stretch the other side.
            return source;
        }

        int[] scaledRgb = new int[width * height];
        int[] sourceRgb = new int[sourceWidth * sourceHeight];

        source.getRGB(sourceRgb, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        
        for(int y = 0; y < height; y++) {
            for(int x = 0; x < width; x++) {
                // Integer division maps each target pixel to a source pixel: with sourceWidth 200
                // and width 50, x 10 reads source column 40.
                int sourceX = (x * sourceWidth) / width;
                int sourceY = (y * sourceHeight) / height;

                int scaledColor = y * width + x;
                int sourceColor = sourceY * sourceWidth + sourceX;

                float avg = (sourceRgb[sourceColor] >>> 24) & 0xFF;

                // Source pixels with an alpha of 7 or less become fully transparent
                if(avg > 7.0f) {
                    // Antialias by averaging the four neighbouring source pixels
                    int pixelBox = 0;
                    int r = 0, g = 0, b = 0;

                    int k1, k2, k3, k4;

                    // Each flag is 1 when the neighbour on that side exists and 0 at the image
                    // edge. At an edge the centre pixel is read in place of the missing neighbour,
                    // which keeps every index inside sourceRgb.
                    if(sourceY < sourceHeight -1) {
                        k1 = 1;
                    }
                    else {
                        k1 = 0;
                    }

                    if(sourceX < sourceWidth -1) {
                        k2 = 1;
                    }
                    else {
                        k2 = 0;
                    }

                    if(sourceY > 0) {
                        k3 = 1;
                    }
                    else {
                        k3 = 0;
                    }

                    if(sourceX > 0) {
                        k4 = 1;
                    }
                    else {
                        k4 = 0;
                    }

                    // The four samples are above, below, right and left of the centre. The centre
                    // itself enters only through edge substitution.
                    pixelBox = sourceRgb[(sourceY - k3) * sourceWidth + sourceX];
                    r += (pixelBox >>> 16) & 0xFF;
                    g += (pixelBox >>> 8) & 0xFF;
                    b += (pixelBox >>> 0) & 0xFF;

                    pixelBox = sourceRgb[(sourceY + k1) * sourceWidth + sourceX];
                    r += (pixelBox >>> 16) & 0xFF;
                    g += (pixelBox >>> 8) & 0xFF;
                    b += (pixelBox >>> 0) & 0xFF;

                    pixelBox = sourceRgb[sourceY * sourceWidth + sourceX + k2];
                    r += (pixelBox >>> 16) & 0xFF;
                    g += (pixelBox >>> 8) & 0xFF;
                    b += (pixelBox >>> 0) & 0xFF;

                    pixelBox = sourceRgb[sourceY * sourceWidth + sourceX - k4];
                    r += (pixelBox >>> 16) & 0xFF;
                    g += (pixelBox >>> 8) & 0xFF;
                    b += (pixelBox >>> 0) & 0xFF;

                    // Shifting each sum right by 2 divides it by four, so four channel values of
                    // 255 sum to 1020 and give 255. Alpha is set opaque whatever the source alpha
                    // was.
                    scaledRgb[scaledColor] =  0xFF000000 | ((r >>> 2) << 16) |
                            ((g >>> 2) << 8) | (b >>> 2);
                }
                else {
                    scaledRgb[scaledColor] = 0x00000000;
                }
            }
        }

        sourceRgb = null;

        // Passing true makes the alpha channel count, so pixels set to 0 above come out fully
        // transparent.
        Image scaled = Image.createRGBImage(scaledRgb, width, height, true);

        scaledRgb = null;

        return scaled;
    }

    // Used to split a string into parts up to and excluding the splitter
    public static String[] split(String source, char splitter) {
        Vector parts = new Vector();
        StringBuffer sb = new StringBuffer();

        // Consecutive splitters give empty strings: "a,,b," split on ',' yields "a", "", "b" and
        // "". An empty source yields one empty string.
        for(int i = 0; i < source.length(); i++) {
            if(source.charAt(i) != splitter) {
                sb.append(source.charAt(i));
            }
            else {
                parts.addElement(sb.toString());
                sb.setLength(0);
            }
        }

        // allocate the last one
        parts.addElement(sb.toString());
       
        parts.trimToSize();

        // Add the elements to the array
        String[] ret = new String[parts.size()];
        
        for(int i = 0; i < ret.length; i++) {
            ret[i] = new String((String)parts.elementAt(i));
        }

        return ret;
    }
}
