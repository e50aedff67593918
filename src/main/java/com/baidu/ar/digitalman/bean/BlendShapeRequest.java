/*
 * Mutable request that carries audio data, text and three audio format ints as one step in a
 * stream marked by start and finish flags. The static factories build the usual shapes: begin only
 * opens the stream, audio carries one chunk, and end closes it with the text and format values.
 * All fields are public, so setters and direct writes are equivalent.
 */
package com.baidu.ar.digitalman.bean;

public class BlendShapeRequest {
    public String audioData;
    public boolean isStart;
    public boolean isFinish;
    public String text;
    public int sample;
    public int bitPerSample;
    public int numChannel;

    public BlendShapeRequest() {
    }

    public BlendShapeRequest(String audioData) {
        this.audioData = audioData;
    }

    /**
     * Every factory except audio builds its request through this constructor.
     */
    public BlendShapeRequest(String audioData, boolean isStart, boolean isFinish, String text, int sample, int bitPerSample, int numChannel) {
        this.audioData = audioData;
        this.isStart = isStart;
        this.isFinish = isFinish;
        this.text = text;
        this.sample = sample;
        this.bitPerSample = bitPerSample;
        this.numChannel = numChannel;
    }

    /**
     * A middle chunk: both flags stay false, text stays null and the format ints stay 0.
     */
    public static BlendShapeRequest audio(String audioData) {
        return new BlendShapeRequest(audioData);
    }

    /**
     * Only isStart is true; audioData and text are null and the format ints are 0.
     */
    public static BlendShapeRequest begin() {
        return new BlendShapeRequest(null, true, false, null, 0, 0, 0);
    }

    /**
     * Closing request that also carries a last chunk of audioData.
     */
    public static BlendShapeRequest end(String audioData, String text, int sample, int bitPerSample, int numChannel) {
        return new BlendShapeRequest(audioData, false, true, text, sample, bitPerSample, numChannel);
    }

    /**
     * Same as the five-argument end, but audioData is null.
     */
    public static BlendShapeRequest end(String text, int sample, int bitPerSample, int numChannel) {
        return new BlendShapeRequest(null, false, true, text, sample, bitPerSample, numChannel);
    }

    public String getAudioData() {
        return audioData;
    }

    public void setAudioData(String audioData) {
        this.audioData = audioData;
    }

    public boolean isStart() {
        return isStart;
    }

    public void setStart(boolean start) {
        isStart = start;
    }

    public boolean isFinish() {
        return isFinish;
    }

    public void setFinish(boolean finish) {
        isFinish = finish;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getSample() {
        return sample;
    }

    public void setSample(int sample) {
        this.sample = sample;
    }

    public int getBitPerSample() {
        return bitPerSample;
    }

    public void setBitPerSample(int bitPerSample) {
        this.bitPerSample = bitPerSample;
    }

    public int getNumChannel() {
        return numChannel;
    }

    public void setNumChannel(int numChannel) {
        this.numChannel = numChannel;
    }
}
