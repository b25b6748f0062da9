/*
 * Builds byte commands for LEDs, face, motion, music, IR and other device functions, and passes
 * each one to the abstract write, which a subclass supplies. Each message starts with a command
 * byte followed by parameters cast to byte, so only the low 8 bits of each int are kept (300
 * becomes 44). Colors are given as a hue in degrees and converted by HSVtoRGB, scaled by a
 * brightness factor.
 */
package com.prilaria.angelo.vortex.VortexHelper.Helper;

public abstract class MsgHandle
{
    /**
     * Brightness used by setFace, which has no brightness parameter; 0.5 by default.
     */
    public double mBr = 0.5;

    public abstract void write(byte[] message);

    /**
     * Returns a new array holding theByte1 followed by theByte2, which lets two LED messages go
     * out in one write; a null argument throws NullPointerException.
     */
    public byte[] byteCopy(byte[] theByte1, byte[] theByte2)
    {
        byte[] msg = new byte[theByte1.length + theByte2.length];
        System.arraycopy(theByte1, 0, msg, 0, theByte1.length);
        System.arraycopy(theByte2, 0, msg, theByte1.length, theByte2.length);
        return msg;
    }

    //color  from 0 to 360  red 0,green,120,blue 240;
    //br     form 0 to 1;
    public void setLedAll(double color, double br)
    {
        // Top and skirt messages share one write, both with 255 as the second byte and 15 as the
        // last.
        byte[] msg = byteCopy(prepareTopLedColor(255, color, br, 15), prepareSkirtLedColor(255, color, br, 15));
        write(msg);
    }

    public void setLedAll_V(double topColor, double skirtColor, double VColor, double br) {
        byte[] msg;

        // Two top-LED messages with second bytes 8 and 55 go in one write, and the skirt message
        // follows in a separate write.
        msg = byteCopy(prepareTopLedColor(8, VColor, br, 15), prepareTopLedColor(55, topColor, br, 15));
        write(msg);

        write(prepareSkirtLedColor(255, skirtColor, br, 15));
    }

    public void setTopLedAll_V(double color, double VColor, double br) {
        byte[] msg;
        msg = byteCopy(prepareTopLedColor(8, VColor, br, 15), prepareTopLedColor(55, color, br, 15));
        write(msg);
    }

    public void setSkirtLedAll(double color, double br) {
        write(prepareSkirtLedColor(255, color, br, 15));
    }

    public void setTopLedColor(int dateLow, double color, double br, int time) {
        write(prepareTopLedColor(dateLow, color, br, time));
    }

    public void setSkirtLedColor(int dateLow, double color, double br, int time) {
        write(prepareSkirtLedColor(dateLow, color, br, time));
    }

    /**
     * Six bytes: 0x03, dateLow, red, green, blue, time. A double channel is narrowed through int,
     * so 255.0 becomes 0xFF and 127.5 becomes 127.
     */
    private byte[] prepareTopLedColor(int dateLow, double color, double br, int time) {
        double[] colorBuf;
        colorBuf = HSVtoRGB(color, br);
        byte[] msg = {(byte) 0x03,
                (byte) dateLow,
                (byte) colorBuf[0],
                (byte) colorBuf[1],
                (byte) colorBuf[2],
                (byte) time,
        };
        return msg;
    }

    /**
     * Same layout as prepareTopLedColor, with 0x01 as the first byte.
     */
    public byte[] prepareSkirtLedColor(int dateLow, double color, double br, int time) {
        double[] colorBuf;
        colorBuf = HSVtoRGB(color, br);
        byte[] msg = {(byte) 0x01,
                (byte) dateLow,
                (byte) colorBuf[0],
                (byte) colorBuf[1],
                (byte) colorBuf[2],
                (byte) time,
        };
        return msg;
    }

    public void setTopLed(int dateLow, int red, int green, int blue, int time) {

        byte[] msg = {(byte) 0x03,
                (byte) dateLow,
                (byte) red,
                (byte) green,
                (byte) blue,
                (byte) time,
        };
        write(msg);
    }

    public void setSkirtLed(int dateLow, int red, int green, int blue, int time) {

        byte[] msg = {(byte) 0x01,
                (byte) dateLow,
                (byte) red,
                (byte) green,
                (byte) blue,
                (byte) time,
        };
        write(msg);
    }

    /**
     * Reduces the color to one bit per channel, set when the channel exceeds 80 after scaling by
     * mBr: red is bit 2, green bit 0 and blue bit 1. Hue 0 at mBr 0.5 gives red 127.5, so the byte
     * is 4; at mBr 0.3 red is 76.5 and the byte is 0.
     */
    public void setFace(int number, double color) {
        int colorBuf = 0;
        double[] rgb;
        rgb = HSVtoRGB(color, mBr);

        if (rgb[0] > 80.0)
            colorBuf |= 1 << 2;
        if (rgb[1] > 80.0)
            colorBuf |= 1 << 0;
        if (rgb[2] > 80.0)
            colorBuf |= 1 << 1;

        byte[] msg = {(byte) 0x02,
                (byte) number,
                (byte) colorBuf,
        };
        write(msg);
    }

    public void setMove(int leftSpeed, int rightSpeed, int time) {
        byte[] msg = {(byte) 0x20,
                (byte) leftSpeed,
                (byte) rightSpeed,
                (byte) time,
        };
        write(msg);
    }

    public void setPID(int data) {
        byte[] msg = {(byte) 0x21,
                (byte) data,
        };
        write(msg);
    }

    public void setPLL(int data) {
        byte[] msg = {(byte) 0x22,
                (byte) data,
        };
        write(msg);
    }

    public void setMusicVolume(int volume) {
        byte[] msg = {(byte) 0x12,
                (byte) volume,
        };
        write(msg);
    }

    public void startMusic(int number, int isRepeat) {
        byte[] msg = {(byte) 0x10,
                (byte) number,
                (byte) isRepeat,
        };
        write(msg);
    }

    public void stopMusic() {
        byte[] msg = {(byte) 0x11,
        };
        write(msg);
    }

    public void setAutoIR(int isOpen) {
        byte[] msg = {(byte) 0x33,
                (byte) isOpen,
        };
        write(msg);
    }

    public void setIR(int value) {
        byte[] msg = {(byte) 0x32,
                (byte) value,
        };
        write(msg);
    }

    public void setAutoSwitch(int isOpen) {
        byte[] msg = {(byte) 0x42,
                (byte) isOpen,
        };
        write(msg);
    }

    public void sendConnected() {
        byte[] msg = {(byte) 0x60,
        };
        write(msg);
    }

    public void startLine() {
        byte[] msg = {
        };
        write(msg);
    }

    public void stopLine() {
        byte[] msg = {
        };
        write(msg);
    }

    public void readVersion() {
        byte[] msg = {(byte) 0x70,
        };
        write(msg);
    }

    public void setSave() {
        byte[] msg = {(byte) 0x80,
        };
        write(msg);
    }

    public void startDance(int data) {
        byte[] msg = {(byte) 0x40,
                (byte) data,
        };
        write(msg);
    }

    public void grayCheck() {
        byte[] msg = {(byte) 0x34,
        };
        write(msg);
    }

    public class colorToHSV {
        public static final double red = 0;
    }

    /**
     * Computes red, green and blue from the hue shifted by 240, 120 and 0 degrees. A channel is
     * 255 within 60 degrees of 240, falls linearly to 0 between 60 and 120 degrees away, and is 0
     * beyond that; all three are then multiplied by br. Hue 30 gives 255, 127.5, 0 before scaling,
     * and hue 0 gives 255, 0, 0.
     */
    public double[] HSVtoRGB(double h, double br) {
        double[] rgb = {0, 0, 0};
        double H = h;
        for (int i = 0; i < 3; i++)
        {
            H = (h + (240.0 - 120.0 * i)) % 360.0;//0-360

            if (Math.abs(H - 240) <= 60.0) {
                rgb[i] = 255.0;
            } else if (60.0 < Math.abs(H - 240.0) && Math.abs(H - 240.0) < 120.0) {
                rgb[i] = ((1.0 - ((Math.abs(H - 240.0)) - 60.0) / 60.0) * 255.0);
            } else {
                rgb[i] = (0);
            }
        }
        for (int i = 0; i < 3; i++) {
            rgb[i] *= br;
        }

        return rgb;
    }
}
