/*
 * Creates a clip at 8000 Hz and saves it as a 16-bit WAV through the file chooser, then loads it
 * back and compares the samples. It also writes an 8-bit unsigned WAV with javax.sound and checks
 * how its bytes load as doubles.
 */
package welderix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 学生のプログラムと同じ呼び出し方で Clip を使う。保存と読み込みはファイル選択ダイアログを通す。
 */
public class ClipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void savesAndLoads16BitWave() throws Exception {
        Clip clip = Clip.create(8000);
        // Three samples repeated twice plus one added sample make seven.
        clip.setSampleData(new double[] { 0, 0.5, -0.5 }, 2);
        clip.addSampleData(new double[] { 1 });
        assertEquals(7, clip.getSampleCount());
        Gui.choose(() -> {
            clip.save();
            return null;
        }, new File(tmp.getRoot(), "tone"));

        // The chooser was given "tone" and the file is read back as tone.wav. The tolerance below
        // is one 16-bit step, 1/32767.
        Clip loaded = Gui.choose(Clip::load, new File(tmp.getRoot(), "tone.wav"));
        assertEquals(8000, loaded.getSamplingRate(), 0);
        assertEquals(16, loaded.getQuantizationBitRate());
        assertArrayEquals(new double[] { 0, 0.5, -0.5, 0, 0.5, -0.5, 1 }, loaded.getSampleData(), 1 / 32767.0);
    }

    @Test(timeout = 60000)
    public void loads8BitWave() throws Exception {
        File file = tmp.newFile("eight.wav");
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 11025, 8, 1, 1, 11025, false);
        // Unsigned bytes 128, 255, 0 and 192 are expected to load as 0, 1, -128/127 and 64/127:
        // each value minus 128, divided by 127.
        byte[] bytes = { (byte) 128, (byte) 255, 0, (byte) 192 };
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, bytes.length),
                AudioFileFormat.Type.WAVE, file);

        Clip loaded = Gui.choose(Clip::load, file);
        assertEquals(8, loaded.getQuantizationBitRate());
        assertArrayEquals(new double[] { 0, 1, -128 / 127.0, 64 / 127.0 }, loaded.getSampleData(), 1e-9);
    }
}
