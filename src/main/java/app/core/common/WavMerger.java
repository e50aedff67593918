package app.core.common;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class WavMerger {

    /**
     * 合并多个 Base64 编码的 WAV 音频数据片段，并写入到指定的输出文件中。
     *
     * @param audios   包含 Base64 编码的 WAV 音频数据片段的列表
     * @param wavAudio 输出的 WAV 文件
     * @throws IOException 合并或写入输出文件失败时
     */
    public static void mergeBase64Wavs(List<String> audios, File wavAudio) throws IOException {
        List<InputStream> list = new ArrayList<>();
        for (String content : audios) {
            // 将 Base64 编码的音频数据转换为字节数组，并创建对应的输入流
            if (content != null && !"".equals(content)) {
                try {
                    byte[] decodedBytes = Base64.decode(content, Base64.DEFAULT);
                    InputStream is = new ByteArrayInputStream(decodedBytes);
                    list.add(is);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // 合并多个输入流中的 WAV 音频数据片段，并将合并后的音频数据写入到输出文件中
            mergeWavStreams(list, wavAudio);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * 合并多个输入流中的 WAV 音频数据片段，并将合并后的音频数据写入到输出文件中。
     *
     * @param inputStreamList 包含多个输入流的列表
     * @param outputFile      输出的 WAV 文件
     * @throws IOException 当文件读取、写入或关闭流时发生的异常
     */
    public static void mergeWavStreams(List<InputStream> inputStreamList, File outputFile) throws IOException {
        if (inputStreamList.size() < 1) {
            return;
        }
        // 初始化第一个输入流，用于合并的起始音频数据
        InputStream firstStream = inputStreamList.get(0);
        byte[] buffer = new byte[2048];
        int dataLength = 0;
        int len;
        // 创建输出流，用于写入合并后的音频数据；出错时也会关闭
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            // 将第一个输入流中的音频数据（含 WAV 头）写入到输出流中
            while ((len = firstStream.read(buffer)) > -1) {
                fos.write(buffer, 0, len);
                dataLength += len;
            }
            firstStream.close();
            for (int i = 1; i < inputStreamList.size(); i++) {
                InputStream stream = inputStreamList.get(i);
                // 解析输入流的 WAV 头信息，并将剩余的音频数据写入到输出流中
                WavInfo wavInfo = parseWavHeader(stream);
                stream = wavInfo.stream;
                while ((len = stream.read(buffer)) > -1) {
                    fos.write(buffer, 0, len);
                    dataLength += len;
                }
                stream.close();
            }
            fos.flush();
        }
        // 解析合并后的 WAV 文件，获取 WAV 头信息
        WavInfo wavInfoFinal;
        try (FileInputStream fis = new FileInputStream(outputFile)) {
            wavInfoFinal = parseWavHeader(fis);
        }
        // 更新 WAV 文件头信息中的数据长度字段
        try (RandomAccessFile raf = new RandomAccessFile(outputFile, "rw")) {
            // 更新 RIFF 块大小字段（总长度 - 8）
            raf.seek(4);
            byte[] fileLen = intToLittleEndian(dataLength - 8);
            raf.write(fileLen, 0, 4);
            // 更新 data 块大小字段
            raf.seek(wavInfoFinal.dataLengthOffset);
            byte[] dataLen = intToLittleEndian(dataLength - wavInfoFinal.dataOffset);
            raf.write(dataLen, 0, 4);
        }
    }


    /**
     * 解析 WAV 文件的头信息，并返回 WavInfo 对象。
     *
     * @param inputStream WAV 文件的输入流
     * @return 包含 WAV 文件头信息的 WavInfo 对象
     * @throws IOException 当读取输入流时发生的异常
     */
    public static WavInfo parseWavHeader(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[4];
        byte[] others = new byte[2048];
        WavInfo wavInfo = new WavInfo();
        // 从输入流中读取并跳过 WAV 文件的 RIFF 头部（4字节）
        inputStream.read(buffer);
        // 从输入流中读取 WAV 文件的 RIFF 数据块大小（4字节）
        inputStream.read(buffer);
        // 从输入流中读取WAV文件中的 "WAVE" 标识
        inputStream.read(buffer);
        // 从输入流中读取WAV文件中的 "fmt " 标识
        inputStream.read(buffer);
        // 从输入流中读取WAV文件中的 "fmt " 块大小（4字节）
        inputStream.read(buffer);
        // 解析 WAV 文件中的格式块大小（4字节）
        int formatChunkLength = littleEndianToInt(buffer);
        // 读取按照格式块大小指定的格式块数据
        inputStream.read(others, 0, formatChunkLength);
        int dataHeaderLength = 20 + formatChunkLength;
        // 读取下一个块的标识
        inputStream.read(buffer);
        dataHeaderLength += 4;
        // 跳过 "data" 块之前的其他块（如 "LIST"），读到流末尾为止
        while (!isDataChunk(buffer, 0)) {
            // 从输入流中读取该块的大小
            if (inputStream.read(buffer) < 4) break;
            // 转换该块的大小，奇数长度的块后还有一个填充字节
            int chunkDataLength = littleEndianToInt(buffer);
            chunkDataLength += chunkDataLength & 1;
            // 跳过该块的实际数据
            inputStream.skip(chunkDataLength);
            dataHeaderLength += 8 + chunkDataLength;
            // 读取下一个块的标识
            if (inputStream.read(buffer) < 4) break;
        }
        // 读取 WAV 数据块的长度
        inputStream.read(buffer);
        wavInfo.dataLengthOffset = dataHeaderLength;
        wavInfo.dataOffset = dataHeaderLength + 4;
        wavInfo.stream = inputStream;
        return wavInfo;
    }


    /**
     * 辅助类
     */
    public static class WavInfo {

        public InputStream stream;
        public int dataLengthOffset;
        public int dataOffset;

    }


    public static boolean isFmtChunk(byte[] buffer, int offset) {
        return buffer[offset + 0] == 0x66 && buffer[offset + 1] == 0x6d && buffer[offset + 2] == 0x74
                && buffer[offset + 3] == 0x20;
    }

    public static boolean isDataChunk(byte[] buffer, int offset) {
        return buffer[offset + 0] == 0x64 && buffer[offset + 1] == 0x61 && buffer[offset + 2] == 0x74
                && buffer[offset + 3] == 0x61;
    }

    public static byte[] intToLittleEndian(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static int littleEndianToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

}
