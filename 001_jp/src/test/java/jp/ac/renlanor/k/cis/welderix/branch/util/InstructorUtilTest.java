/*
 * Shows a 200x150 canvas and a 3x3 spreadsheet and puts 42 in cell (0, 0). It then calls
 * InstructorUtil.save and checks the two files written under the instructor folder: a PNG carrying
 * a faint watermark, and a text file holding the sheet's contents.
 */
package jp.ac.renlanor.k.cis.welderix.branch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import jp.ac.renlanor.k.cis.welderix.branch.CellLocation;
import jp.ac.renlanor.k.cis.welderix.branch.CellValue;
import welderix.Canvas;
import welderix.Spreadsheet;

public class InstructorUtilTest {

    @SuppressWarnings("deprecation")
    @Test
    public void savesWatermarkedCanvasAndSpreadsheet() throws Exception {
        Canvas.show(200, 150);
        Spreadsheet.show(3, 3);
        Spreadsheet.$(c -> {
            c.set(new CellLocation(0, 0), CellValue.of(42));
            return null;
        });
        // The expected names join this class's full name with the suffix "x" passed to save.
        File png = new File("instructor", InstructorUtilTest.class.getName() + "x.png");
        File txt = new File("instructor", InstructorUtilTest.class.getName() + "x.txt");
        try {
            InstructorUtil.save("x");

            BufferedImage image = ImageIO.read(png);
            int marked = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                for (int y = 0; y < image.getHeight(); y++) {
                    // A pixel counts as marked when its blue channel is strictly between 200 and
                    // 255, a light tint rather than full white; more than 100 such pixels must
                    // appear.
                    int blue = image.getRGB(x, y) & 0xff;
                    marked += blue < 255 && blue > 200 ? 1 : 0;
                }
            }
            // 薄い SAMPLE の透かしが入っている
            assertTrue(String.valueOf(marked), marked > 100);
            assertEquals("42\r\n", new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8));
        } finally {
            // Files go first, because deleting the folder only succeeds once it is empty.
            png.delete();
            txt.delete();
            png.getParentFile().delete();
        }
    }
}
