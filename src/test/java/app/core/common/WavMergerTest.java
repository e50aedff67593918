package app.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.service.AvatarServiceStub;

@RunWith(RobolectricTestRunner.class)
public class WavMergerTest {

    @Test
    public void mergedFileKeepsOneHeaderWithRiffAndDataSizesOfTheWhole() throws Exception {
        String wav = Base64.getEncoder().encodeToString(AvatarServiceStub.toneWav('a'));
        File out = File.createTempFile("merged", ".wav");
        WavMerger.mergeBase64Wavs(Arrays.asList(wav, "", wav, null, wav), out);
        byte[] merged = Files.readAllBytes(out.toPath());
        assertEquals(44 + 3 * 1280, merged.length);
        ByteBuffer header = ByteBuffer.wrap(merged).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(merged.length - 8, header.getInt(4));
        assertEquals(3 * 1280, header.getInt(40));
    }

    @Test
    public void aListChunkBeforeTheDataIsSkippedAndTheDataSizeLandsAfterIt() throws Exception {
        byte[] tone = AvatarServiceStub.toneWav('a');
        byte[] list = "LIST\u0005\0\0\0INFO\0\0".getBytes("ISO-8859-1");
        ByteBuffer wav = ByteBuffer.allocate(tone.length + list.length).put(tone, 0, 36).put(list).put(tone, 36, tone.length - 36);
        String segment = Base64.getEncoder().encodeToString(wav.array());
        File out = File.createTempFile("merged", ".wav");
        WavMerger.mergeBase64Wavs(Arrays.asList(segment, segment), out);
        byte[] merged = Files.readAllBytes(out.toPath());
        assertEquals(44 + list.length + 2 * 1280, merged.length);
        ByteBuffer header = ByteBuffer.wrap(merged).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(merged.length - 8, header.getInt(4));
        assertEquals(2 * 1280, header.getInt(40 + list.length));
    }

    @Test
    public void nothingToMergeWritesNothing() throws Exception {
        File out = new File(Files.createTempDirectory("wav").toFile(), "none.wav");
        WavMerger.mergeBase64Wavs(Collections.emptyList(), out);
        assertFalse(out.exists());
    }
}
