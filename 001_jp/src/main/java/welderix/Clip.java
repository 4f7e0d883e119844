/*
 * Holds one mono audio clip as normalized double samples in a fixed-size buffer, with sampleCount
 * marking how many leading entries are valid. A clip comes either from create, which starts empty
 * at 16 bits, or from load, which asks for a WAV file through a Swing chooser and decodes its 8-
 * or 16-bit PCM bytes by dividing each value by 2^(bits-1)-1. Samples can be read and changed by
 * index, or replaced and appended in bulk, always within sampleCount and MAX_SAMPLE_COUNT. save
 * asks for a target file and encodes the valid samples as little-endian signed PCM WAVE.
 * Exceptions from public methods go through UTIL.smartify.
 */
package welderix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import jp.ac.renlanor.k.cis.welderix.branch.swing.GpSwingUtil;

public class Clip {
    /** ユーティリティ */
    private static final WeldeRixCore UTIL = new WeldeRixCore(Clip.class);
    /**
     * This is the capacity of data, and every bulk setter checks new sizes against it.
     */
    private static final int MAX_SAMPLE_COUNT = 2646000;
    /**
     * Both constructors allocate data at full capacity; only the first sampleCount entries are
     * meaningful.
     */
    private final double[] data;
    private double samplePerSec;
    /**
     * Decoding and encoding derive both the byte size and the scale from this value.
     */
    private int sampleSizeInBits;
    private int sampleCount;

    /**
     * A created clip is 16-bit and empty until samples are set or added.
     */
    private Clip(double samplePerSec) {
        this.samplePerSec = samplePerSec;
        this.sampleSizeInBits = 16;
        this.sampleCount = 0;
        data = new double[MAX_SAMPLE_COUNT];
    }

    private Clip(File file) throws UnsupportedAudioFileException, IOException {
        // 音声ファイルを操作するためのストリームを取得
        AudioInputStream input = AudioSystem.getAudioInputStream(file);
        // The finally block closes the stream even if decoding throws.
        try {
            // フォーマットの取得とプロパティの設定
            AudioFormat format = input.getFormat();
            // These fields must be set before decodeBytes runs, because it reads sampleSizeInBits
            // and sampleCount from this object.
            samplePerSec = format.getSampleRate();
            sampleSizeInBits = format.getSampleSizeInBits();
            // For mono 16-bit audio with 1000 frames, the count is 1000 * 2 * 8 / 16 = 1000
            // samples; the 8L keeps the product in long arithmetic until the int cast.
            sampleCount = (int) (input.getFrameLength() * format.getFrameSize() * 8L / format
                    .getSampleSizeInBits());
            data = new double[MAX_SAMPLE_COUNT];
            decodeBytes(input, data);
        } finally {
            input.close();
        }
    }

    public static Clip load() {
        // The look and feel is set up before the chooser is built.
        GpSwingUtil.initializeLookAndFeel();
        try {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("音声ファイルを選択してください");
            fileChooser.setFileFilter(Filter.INSTANCE);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setMultiSelectionEnabled(false);
            // "." resolves against the process working directory.
            fileChooser.setCurrentDirectory(getCurrentDirectory());
            // Cancelling the dialog throws IllegalStateException, which goes through smartify, so
            // no Clip is returned.
            if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                throw new IllegalStateException("ファイルを選択しませんでした");
            }
            File file = fileChooser.getSelectedFile();
            // Unsupported formats raise UnsupportedAudioFileException from decoding, which is also
            // passed to smartify.
            return new Clip(file);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * カレントのクリップ音声データーをWAVEファイルに保存します。
     */
    public void save() {
        GpSwingUtil.initializeLookAndFeel();
        try {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("保存先を指定してください");
            fileChooser.setFileFilter(Filter.INSTANCE);
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setCurrentDirectory(getCurrentDirectory());

            int result = fileChooser.showSaveDialog(null);
            if (result != JFileChooser.APPROVE_OPTION) {
                throw new IllegalStateException("ファイルを選択しませんでした");
            }
            File file = fileChooser.getSelectedFile();
            // A name without a dot such as "song" becomes "song.wav", while "song.mp3" is kept
            // unchanged.
            file = Filter.addExtensionIfNot(file);
            if (file.exists()) {
                int overwrite = JOptionPane.showConfirmDialog(null, MessageFormat.format(
                        "ファイル{0}はすでに存在します。上書きしますか？", file.getName()));
                // YES_OPTION has the same value as OK_OPTION, so only Yes overwrites; No, Cancel
                // or closing the dialog returns without writing and without an exception.
                if (overwrite != JOptionPane.OK_OPTION) {
                    return;
                }
            }
            save(file);
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    private static File getCurrentDirectory() {
        return new File(".");
    }

    public static Clip create(double samplePerSec) {
        // The sampling rate is stored without any check.
        return new Clip(samplePerSec);
    }

    /**
     * 音声ファイルのデコードを行います。 モノラルで、量子化ビット数が8または16のPCM形式のみ対応します。
     * 
     * @param input
     *            入力ストリーム
     * @param audioSamples
     *            出力データー
     * @throws IOException
     * @throws UnsupportedAudioFileException
     */
    private void decodeBytes(AudioInputStream input, double[] audioSamples) throws IOException,
            UnsupportedAudioFileException {

        // Checks run in a fixed order: stereo is rejected before the bit depth, and the bit depth
        // before the encoding.
        assert input != null;
        assert audioSamples != null;
        // ストリームからフォーマットを取得
        final AudioFormat format = input.getFormat();

        // モノラル音声のみ対応
        if (format.getChannels() != 1) {
            throw new UnsupportedAudioFileException("ステレオ形式の音声はサポートしてません");
        }

        // 8と16ビットのみ対応
        if (format.getSampleSizeInBits() != 8 && format.getSampleSizeInBits() != 16) {
            throw new UnsupportedAudioFileException("量子化精度は8か16ビットのみサポートしています");
        }

        // エンディアン
        final boolean bigEndian = format.isBigEndian();

        // 元のデータを格納する領域を作る
        int sampleByteSize = sampleCount * (sampleSizeInBits / 8);
        // The count is checked before any bytes are read; for example, 1000 samples at 16 bits
        // need a 2000-byte buffer.
        if (sampleCount > audioSamples.length) {
            throw new IllegalArgumentException("サンプル数が最大値を超えました。");
        }
        final byte[] buffer = new byte[sampleByteSize];
        // readNBytes stops early at the end of the stream, and any unread bytes stay zero.
        input.readNBytes(buffer, 0, buffer.length);

        final int sampleSizeInBytes = sampleSizeInBits / 8;

        // 符号付きか否か
        final boolean signed;
        // Only PCM_SIGNED and PCM_UNSIGNED are accepted; other encodings such as PCM_FLOAT are
        // rejected.
        final AudioFormat.Encoding encoding = format.getEncoding();
        if (encoding.equals(AudioFormat.Encoding.PCM_SIGNED)) {
            signed = true;
        } else if (encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
            signed = false;
        } else {
            throw new UnsupportedAudioFileException(MessageFormat.format("{0}形式には対応していません",
                    encoding));
        }

        // 音声データを -1 から 1 の範囲に正規化
        final double scale = (1 << (this.sampleSizeInBits - 1)) - 1;

        // バッファに入っている音声データを取り出す
        for (int i = 0, max = sampleCount; i < max; i++) {
            // Sample i starts at byte i * sampleSizeInBytes, so sample 3 of 16-bit audio starts at
            // byte 6.
            final int sample = decodeSample(buffer, sampleSizeInBytes, i * sampleSizeInBytes,
                    bigEndian, signed);
            // The divisor is 32767 for 16-bit and 127 for 8-bit audio, so 16384 becomes about 0.5
            // and -32768 becomes slightly below -1.
            audioSamples[i] = sample / scale;
        }
    }

    /**
     * バイトからサンプリングデーターに変換する方法です。
     * 
     * @param bytes
     *            元のバイト列
     * @param sampleSizeInBytes
     *            1サンプルのバイト数
     * @param index
     *            サンプルの先頭バイトの位置
     * @param bigEndian
     *            ビッグエンディアンかどうか
     * @param signed
     *            符号付きかどうか
     * @return 符号付き整数に変換したサンプル値
     */
    private int decodeSample(byte[] bytes, int sampleSizeInBytes, int index, boolean bigEndian,
            boolean signed) {

        assert bytes != null;

        int sample = 0;
        // In big-endian order the first byte is most significant: bytes 0x12 0x34 build 0x1234.
        if (bigEndian) {
            for (int i = 0; i < sampleSizeInBytes; i++) {
                sample <<= 8;
                sample |= (bytes[index + i] & 0xff);
            }
        } else {
            // In little-endian order the loop starts from the last byte, so bytes 0x34 0x12 also
            // build 0x1234.
            for (int i = sampleSizeInBytes - 1; i >= 0; i--) {
                sample <<= 8;
                sample |= (bytes[index + i] & 0xff);
            }
        }
        if (signed) {
            final int restBits = 32 - this.sampleSizeInBits;
            // Shifting left and then arithmetically right sign-extends the value: for 16-bit,
            // restBits is 16, and 0xFFFF becomes -1.
            sample = ((sample << restBits) >> restBits);
        } else {
            final int signOffset = 1 << (this.sampleSizeInBits - 1);
            // Unsigned values are centered by subtracting the midpoint: for 8-bit, 200 becomes 72
            // and 0 becomes -128.
            sample -= signOffset;
        }
        return sample;
    }

    private static void checkNotNull(Object argument, String name) {
        if (argument == null) {
            throw new IllegalArgumentException(MessageFormat.format("引数{0}にnull値を指定できません", name));
        }
    }

    public double getSamplingRate() {
        return samplePerSec;
    }

    public int getQuantizationBitRate() {
        return sampleSizeInBits;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    private void save(File file) {
        assert file != null;

        int channels = 1;
        int frameSize = sampleSizeInBits / 8 * channels;
        // The format is signed, little-endian and mono, so the frame size equals the sample size
        // in bytes and the frame rate equals samplePerSec.
        final AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
                (float) samplePerSec, sampleSizeInBits, channels, frameSize, (float) samplePerSec
                        / channels, false);
        try {
            // Only the first sampleCount samples are encoded.
            final byte[] bytes = encodeSamples(data, sampleCount);
            InputStream in = new ByteArrayInputStream(bytes);
            // The length is given in frames, which for mono means one sample per frame.
            AudioInputStream input = new AudioInputStream(in, format, sampleCount);
            AudioSystem.write(input, AudioFileFormat.Type.WAVE, file);
            input.close();
        } catch (IOException e) {
            throw UTIL.smartify(e);
        }
    }

    /**
     * サンプルのエンコードを行います。
     * 
     * @param audioData
     *            エンコードしたいデーター
     * @param length
     *            有効なデーター数 audioData.length != length
     * @return エンコードしたバイト列
     */
    private byte[] encodeSamples(double[] audioData, int length) {
        assert audioData != null;
        // The output holds one slot per sample byte; for example, 1000 samples at 16 bits give
        // 2000 bytes.
        byte[] results = new byte[length * (sampleSizeInBits / 8)];
        int scale = (1 << (sampleSizeInBits - 1)) - 1;
        if (sampleSizeInBits == 16) {
            for (int i = 0; i < length; i++) {
                // 0.5 scales to 16383 because the cast truncates 16383.5; this is written as the
                // bytes 0xFF then 0x3F.
                int scaled = (int) (audioData[i] * scale);
                results[i * 2] = (byte) (scaled & 0xFF); // little endian
                results[i * 2 + 1] = (byte) (scaled >>> 8); // little endian
            }
        } else if (sampleSizeInBits == 8) {
            for (int i = 0; i < length; i++) {
                int scaled = (int) (audioData[i] * scale);
                // At 8 bits the scale is 127, so 0.5 becomes 63.
                results[i] = (byte) scaled;
            }
        }
        // For sample sizes other than 8 or 16, neither loop runs and the array stays zero-filled.
        return results;
    }

    /**
     * このクリップの指定した位置のサンプル値を取得します。
     * 
     * @param index
     *            取得するサンプルの位置
     * @return 指定したインデックス値を持つサンプル
     * @throws ArrayIndexOutOfBoundsException
     *             指定した位置がサンプル数を超えている場合。
     */
    public double getSample(int index) {
        try {
            // Indexes are bounded by sampleCount, not by the buffer size; the exception below is
            // caught by the same try and passed to smartify.
            if (0 <= index && index < sampleCount) {
                return data[index];
            }
            throw new ArrayIndexOutOfBoundsException("サンプル数を超えた位置が指定されました。");
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    public void setSample(int index, double data) {
        try {
            if (0 <= index && index < sampleCount) {
                // The parameter data shadows the field, so this.data refers to the buffer.
                this.data[index] = data;
            } else {
                throw new ArrayIndexOutOfBoundsException("サンプル数を超えた位置が指定されました。");
            }
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    public void setSampleData(double[] cycleData, int count) {
        try {
            // For a 100-sample cycle repeated 3 times, the product is 300, which must be below
            // MAX_SAMPLE_COUNT.
            if (cycleData.length * count < MAX_SAMPLE_COUNT) {
                for (int i = 0; i < count; i++) {
                    // Copy i of the cycle starts at offset cycleData.length * i, so copies sit
                    // back to back.
                    System.arraycopy(cycleData, 0, data, (cycleData.length * i), cycleData.length);
                }
                // The new count replaces the old one; entries beyond it stay in the buffer but are
                // ignored.
                sampleCount = cycleData.length * count;
            } else {
                throw new ArrayIndexOutOfBoundsException("サンプル数を超えた位置が指定されました。");
            }
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    public double[] getSampleData() {
        try {
            // A copy of the valid part is returned, so caller edits do not reach the buffer.
            double[] samples = new double[sampleCount];
            System.arraycopy(data, 0, samples, 0, samples.length);
            return samples;
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    public void setSampleData(double[] sampleData) {
        try {
            checkNotNull(sampleData, "sampleData");
            // The length must be strictly below MAX_SAMPLE_COUNT.
            if (sampleData.length < MAX_SAMPLE_COUNT) {
                System.arraycopy(sampleData, 0, data, 0, sampleData.length);
                sampleCount = sampleData.length;
            } else {
                throw new ArrayIndexOutOfBoundsException("サンプル数を超えた位置が指定されました。");
            }
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    public void addSampleData(double[] sampleData) {
        try {
            checkNotNull(sampleData, "sampleData");
            if (sampleCount + sampleData.length < MAX_SAMPLE_COUNT) {
                // New samples are appended right after the current last valid one.
                System.arraycopy(sampleData, 0, data, sampleCount, sampleData.length);
                sampleCount += sampleData.length;
            } else {
                throw new ArrayIndexOutOfBoundsException("サンプル数を超えた位置が指定されました。");
            }
        } catch (Exception e) {
            throw UTIL.smartify(e);
        }
    }

    static class Filter extends FileFilter {
        /**
         * One shared instance serves both the load and save choosers.
         */
        static final Filter INSTANCE = new Filter();

        @Override
        public String getDescription() {
            return "音声ファイル (*.wav)";
        }

        @Override
        public boolean accept(File file) {
            // Directories are accepted so the user can browse through folders.
            if (file.isDirectory()) {
                return true;
            }
            String name = file.getName();
            // The match is case-sensitive, so "A.WAV" is not listed.
            return name.endsWith(".wav");
        }

        public static File addExtensionIfNot(File file) {
            assert file != null;
            // Any dot in the name counts, so "my.song" is returned unchanged.
            if (file.getName().lastIndexOf('.') >= 0) {
                return file;
            }
            // The extension is appended to the absolute path, so a relative choice becomes
            // absolute.
            return new File(file.getAbsolutePath() + ".wav");
        }
    }
}
