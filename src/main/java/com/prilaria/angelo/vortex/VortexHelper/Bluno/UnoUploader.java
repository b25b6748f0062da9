/*
 * Uploads a program image to a device through the service supplied by a
 * BluetoothLeServiceProvider, moving forward as device replies are fed in. readData turns hex-text
 * lines into raw bytes, and detachData wraps those bytes in framed 128-byte blocks. start then
 * posts timed AT setup commands and sync bytes on a Handler. Each reply that the caller passes to
 * receivedData is checked by confirmRST, which advances a state machine through sync, a fixed init
 * sequence, signature reads, block-by-block writes and an end command. The fields uploadState,
 * nConfirms, nReceivedCount, bKnocked and flags are shared by all these calls with no locking.
 * Progress and completion go to the optional delegate.
 */
package com.prilaria.angelo.vortex.VortexHelper.Bluno;

import android.os.Handler;

import com.prilaria.angelo.vortex.VortexHelper.Helper.FastBluetooth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class UnoUploader {
    /**
     * Optional. receivedData checks it for null before reporting progress after each block is sent
     * and before reporting completion after the end reply.
     */
    public UnoDelegate delegate;
    public float nSendDataInterval = 0f;
    /**
     * Set to true after an address command is sent in the write phase, so the next confirmation
     * sends that block's data. When false, the next confirmation acknowledges the data and moves
     * on to the next address.
     */
    boolean bWaitReadySendData = false;
    /**
     * Set by confirmRST once a knock reply is accepted. The remaining timed knocks in start()
     * check it and do nothing.
     */
    boolean bKnocked = false;
    /**
     * The most bytes sent in one write. Each framed block is cut into slices of this size before
     * sending.
     */
    int nPacketLength = 20;
    /**
     * Counts steps within the current state: 1 to 14 during init and 1 to 4 for signature reads.
     * In the write phase it is the index of the current block in aryDetachedDatas.
     */
    int nConfirms = 0;
    /**
     * The address sent before each block. The first block goes to 0, and it grows by 64 for each
     * later block.
     */
    int nAddressCount = 0;
    private String blunoPassword = "DFRobot";
    /**
     * Picks which branch of receivedData and confirmRST handles the next reply.
     */
    UploadState uploadState = UploadState.UploadState_Null;
    /**
     * Raw bytes decoded by readData, before they are framed.
     */
    ArrayList<Byte> aryDatas = new ArrayList<>();
    /**
     * Framed blocks built by detachData. The write phase sends them in order.
     */
    ArrayList<ArrayList<Byte>> aryDetachedDatas = new ArrayList<>();
    /**
     * The packet queue for the block being sent now. sendData drains it.
     */
    ArrayList<ArrayList<Byte>> aryDataTemp = new ArrayList<>();
    private BluetoothLeServiceProvider bluetoothLeServiceProvider;
    private int checkCount = 0;
    /**
     * How many bytes of the expected reply have arrived so far. A reply split over several
     * receivedData calls adds up here.
     */
    int nReceivedCount = 0;
    /**
     * Holds the first four bytes of the current reply. Bytes past index 3 are counted but not
     * stored.
     */
    byte[] flags = new byte[4];
    /**
     * The no-argument constructor binds this Handler to the Looper of the thread that builds the
     * uploader. start()'s tasks therefore run on that thread, and that thread must have a Looper.
     */
    Handler mHandler = new Handler();

    public UnoUploader(BluetoothLeServiceProvider provider) {
        bluetoothLeServiceProvider = provider;
    }

    /**
     * Maps one uppercase hex digit to its value, 0 to 15. Any other character, lowercase letters
     * included, matches no case and gives 0. For example, 'C' gives 12.
     */
    int char16ToInt(char c) {
        int i = 0;
        switch (c) {
            case '0':
                i = 0;
                break;
            case '1':
                i = 1;
                break;
            case '2':
                i = 2;
                break;
            case '3':
                i = 3;
                break;
            case '4':
                i = 4;
                break;
            case '5':
                i = 5;
                break;
            case '6':
                i = 6;
                break;
            case '7':
                i = 7;
                break;
            case '8':
                i = 8;
                break;
            case '9':
                i = 9;
                break;
            case 'A':
                i = 10;
                break;
            case 'B':
                i = 11;
                break;
            case 'C':
                i = 12;
                break;
            case 'D':
                i = 13;
                break;
            case 'E':
                i = 14;
                break;
            case 'F':
                i = 15;
                break;
        }
        return i;
    }

    public void test() {

    }

    /**
     * Sends an AT command through writeATData, and dtrOff sends the same command with the opposite
     * value. start() calls dtrOff, then calls this 800 ms later, just before knocking.
     */
    public void dtrOn() throws UnsupportedEncodingException {
        String strCmd = "AT+P05+OUT=0\r\n";
        writeATData(strCmd.getBytes());
    }

    public void dtrOff() throws UnsupportedEncodingException {
        String strCmd = "AT+P05+OUT=1\r\n";
        writeATData(strCmd.getBytes());
    }

    public void resetDevice() throws UnsupportedEncodingException {
        String strCmd = "AT+RESTART\r\n";
        writeATData(strCmd.getBytes());
    }

    /**
     * Must run before start(), because the write phase reads the aryDetachedDatas it refills. In
     * each line, characters 1–2 hold the data byte count in hex, and the data pairs start at
     * character 9. For example, a count of "10" gives 1*16+0 = 16, so characters 9 through 40 are
     * read as 16 bytes.
     */
    public void readData(String strData) throws UnsupportedEncodingException {
        aryDatas.clear();
        aryDetachedDatas.clear();
        String strDataLength;
        int nCount;
        String[] aryTest = strData.split("\r\n");
        // The loop stops one short of the array length, so the last element of the split is not
        // parsed.
        for (int j = 0, length = aryTest.length - 1; j < length; j++) {
            String strContent = aryTest[j];
            System.out.println("strContent:" + String.valueOf(strContent.length()));
            // URLEncoder leaves letters and digits unchanged, so two hex digits come back as the
            // same two characters.
            strDataLength = URLEncoder.encode(strContent.substring(1, 3), "utf-8");
            nCount = char16ToInt(strDataLength.charAt(0)) * 16 + char16ToInt(strDataLength.charAt(1));
            // A zero count adds no bytes for this line.
            if (nCount > 0) {
                for (int i = 0; i < nCount * 2; i += 2) {
                    strDataLength = URLEncoder.encode(strContent.substring(i + 9, i + 11), "utf-8");
                    // Values above 127 wrap to negative bytes. For example, "FF" gives 255, stored
                    // as -1.
                    byte byteData = (byte) (char16ToInt(strDataLength.charAt(0)) * 16 + char16ToInt(strDataLength.charAt(1)));
                    aryDatas.add(byteData);
                }
            }
        }

        detachData();
    }

    /**
     * Cuts aryDatas into 128-byte blocks plus a shorter last block. Each block gets a 4-byte
     * header and a trailing 32. Header byte 2 is the block length as a byte, so 128 shows up as
     * -128. For example, 300 bytes give groupCount 2 and lastDataSize 44, which makes three blocks
     * of 133, 133 and 49 bytes. An empty aryDatas gives no blocks.
     */
    public void detachData() {
        int nDataAmount = aryDatas.size();
        int groupCount = nDataAmount / 128;
        int lastDataSize = nDataAmount % 128;
        if (groupCount > 0) {
            byte[] head = {100, 0, -128, 70};
            byte tail = 32;
            for (int i = 0; i < groupCount; i++) {
                ArrayList<Byte> tempData = new ArrayList<>();
                tempData.add(head[0]);
                tempData.add(head[1]);
                tempData.add(head[2]);
                tempData.add(head[3]);
                for (int j = 0; j < 128; j++) {
                    // i * 8 * 16 equals i * 128, the first source index of group i.
                    byte sourceData = aryDatas.get(i * 8 * 16 + j);
                    tempData.add(sourceData);
                }
                tempData.add(tail);
                aryDetachedDatas.add(tempData);
            }
        }
        if (lastDataSize > 0) {
            byte[] head = new byte[4];
            ArrayList<Byte> tempData = new ArrayList<>();
            head[0] = 100;
            head[1] = 0;
            head[2] = (byte) lastDataSize;
            head[3] = 70;
            byte tail = 32;
            tempData.add(head[0]);
            tempData.add(head[1]);
            tempData.add(head[2]);
            tempData.add(head[3]);
            for (int j = 0; j < lastDataSize; j++) {
                // The remaining bytes start right after the last full group.
                byte sourceData = aryDatas.get(groupCount * 8 * 16 + j);
                tempData.add(sourceData);
            }
            tempData.add(tail);
            aryDetachedDatas.add(tempData);
        }
    }

    public String getBlunoPassword() {
        return blunoPassword;
    }

    public void setBlunoPassword(String blunoPassword) {
        this.blunoPassword = blunoPassword;
    }

    /**
     * If the provider says the service is not ready, the bytes are dropped with no error or retry.
     * Otherwise they go through the service's AT path.
     */
    public void writeATData(byte[] data) {
        if (bluetoothLeServiceProvider.isServiceReady()) {
            FastBluetooth ble = bluetoothLeServiceProvider.getService();
            ble.sendAT(data, data.length);
        }
    }

    /**
     * Also drops the bytes silently when the service is not ready. Otherwise it sends them through
     * the service's data path, which carries all protocol traffic.
     */
    public void writeArrayData(byte[] data) {
        if (bluetoothLeServiceProvider.isServiceReady()) {
            FastBluetooth ble = bluetoothLeServiceProvider.getService();
            ble.write(data, data.length);
        }
    }

    /**
     * Unboxes the list into a plain byte array so it can go to writeArrayData.
     */
    public void writeListData(ArrayList<Byte> data) {
        byte[] swap = new byte[data.size()];

        for (int i = 0; i < data.size(); i++) {
            swap[i] = data.get(i);
        }
        writeArrayData(swap);
    }

    /**
     * Takes queued packets off the front and writes them in order, calling itself once per packet
     * until aryDataTemp is empty. A 133-byte block recurses seven times.
     */
    public void sendData() {
        if (aryDataTemp.size() > 0) {
            ArrayList<Byte> dataTemp = aryDataTemp.get(0);
            aryDataTemp.remove(0);
            writeListData(dataTemp);
            sendData();
        }
    }

    /**
     * Posts the setup sequence on mHandler and returns at once. The schedule is: password at 0 ms,
     * 115200 baud at 500 ms, dtrOff at 1000 ms, a state reset and dtrOn at 1800 ms, then up to
     * four knocks at 2600, 2800, 3000 and 3200 ms. The upload goes no further unless replies are
     * passed to receivedData.
     */
    public void start() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    inputPassword(getBlunoPassword());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, 0);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    setBaudRate115200();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, 500);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    dtrOff();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
        mHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     try {
                                         // Resets all progress fields before knocking, so a
                                         // repeated start() begins at the first step. confirmRST
                                         // with null data only clears nReceivedCount.
                                         nConfirms = 0;
                                         nAddressCount = 0;
                                         bWaitReadySendData = false;
                                         bKnocked = false;
                                         uploadState = UploadState.UploadState_Null;
                                         confirmRST(UploadState.UploadState_Null, null);
                                         dtrOn();
                                     } catch (UnsupportedEncodingException e) {
                                         e.printStackTrace();
                                     }
                                 }
                             }
                , 1800);
        mHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     // Each knock sets the Knock state so that receivedData sends
                                     // the reply to the knock check. Once a reply is accepted,
                                     // bKnocked skips the knocks still pending.
                                     if (!bKnocked) {
                                         uploadState = UploadState.UploadState_Knock;
                                         byte[] datas = {48, 32};
                                         writeArrayData(datas);
                                     }
                                 }
                             }
                , 2600);
        mHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     if (!bKnocked) {
                                         uploadState = UploadState.UploadState_Knock;
                                         byte[] datas = {48, 32};
                                         writeArrayData(datas);
                                     }
                                 }
                             }
                , 2800);
        mHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     if (!bKnocked) {
                                         uploadState = UploadState.UploadState_Knock;
                                         byte[] datas = {48, 32};
                                         writeArrayData(datas);
                                     }
                                 }
                             }
                , 3000);
        mHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     if (!bKnocked) {
                                         uploadState = UploadState.UploadState_Knock;
                                         byte[] datas = {48, 32};
                                         writeArrayData(datas);
                                     }
                                 }
                             }
                , 3200);
    }

    public void inputPassword(String strPassword) throws UnsupportedEncodingException {
        // The password goes into the AT command text as given, ending with CRLF. getBytes uses the
        // platform default charset.
        String strCmd = "AT+PASSWORD=" + strPassword + "\r\n";
        writeATData(strCmd.getBytes());
    }

    /**
     * Called after a finished upload, undoing the 115200 setting made by start().
     */
    public void setBaudRate9600() throws UnsupportedEncodingException {
        String strCmd = "AT+CURRUART=9600\r\n";
        writeATData(strCmd.getBytes());
    }

    public void setBaudRate115200() throws UnsupportedEncodingException {
        String strCmd = "AT+CURRUART=115200\r\n";
        writeATData(strCmd.getBytes());
    }

    /**
     * Adds up reply bytes across calls and returns true only once a complete expected reply has
     * arrived. It branches on the field this.uploadState. Incoming bytes are stored into flags
     * starting at offset nReceivedCount. The count goes back to 0 on every accepted reply and on
     * every wrong reply of the expected length. Null data only resets the count.
     */
    public boolean confirmRST(UploadState uploadState, byte[] data) {
        boolean bReturnValue = false;
        if (data == null) {
            nReceivedCount = 0;
        } else {
            int nLength = data.length;
            if (this.uploadState == UploadState.UploadState_Knock) {
                // In the knock state, a chunk longer than 2 bytes is thrown away and counting
                // restarts.
                if (nLength > 2) {
                    nReceivedCount = 0;
                } else {
                    for (int i = 0; i < nLength; i++) {
                        int nSite = nReceivedCount + i;
                        if (nSite < 4) {
                            flags[nSite] = data[i];
                        }
                    }
                    nReceivedCount += nLength;
                    // For example, the chunks {20} then {16} reach a count of 2 and pass. {20, 17}
                    // reaches 2, fails and resets.
                    if (nReceivedCount == 2) {
                        if ((flags[0] == 20) && (flags[1] == 16)) {
                            bKnocked = true;
                            bReturnValue = true;
                            nReceivedCount = 0;
                        } else {
                            nReceivedCount = 0;
                        }
                    }
                }
            } else if (this.uploadState == UploadState.UploadState_DevInit) {
                for (int i = 0; i < nLength; i++) {
                    int nSite = nReceivedCount + i;
                    if (nSite < flags.length) {
                        flags[nSite] = data[i];
                    }
                }
                nReceivedCount += nLength;
                // Up to step 11, any 3 bytes count as a confirmation and their values are not
                // checked. From step 12 on, the 2-byte reply {20, 16} is required.
                if (nConfirms <= 11) {
                    if (nReceivedCount == 3) {
                        bReturnValue = true;
                        nReceivedCount = 0;
                    }
                } else if (nConfirms >= 12) {
                    if (nReceivedCount == 2) {
                        if ((flags[0] == 20) && (flags[1] == 16)) {
                            bReturnValue = true;
                            nReceivedCount = 0;
                        } else {
                            nReceivedCount = 0;
                        }
                    }
                }
            } else if (this.uploadState == UploadState.UploadState_Read) {
                // The Read state never confirms. It only clears the count.
                nReceivedCount = 0;
            } else if (this.uploadState == UploadState.UploadState_DevSig) {
                for (int i = 0; i < nLength; i++) {
                    int nSite = nReceivedCount + i;
                    if (nSite < flags.length) {
                        flags[nSite] = data[i];
                    }
                }
                nReceivedCount += nLength;
                // A signature reply needs exactly 3 bytes, {20, 0, 16}.
                if (nReceivedCount == 3) {
                    if ((flags[0] == 20) && (flags[1] == 0) && (flags[2] == 16)) {
                        bReturnValue = true;
                        nReceivedCount = 0;
                    } else {
                        nReceivedCount = 0;
                    }
                }
            } else if (this.uploadState == UploadState.UploadState_Write) {
                for (int i = 0; i < nLength; i++) {
                    int nSite = nReceivedCount + i;
                    if (nSite < flags.length) {
                        flags[nSite] = data[i];
                    }
                }
                nReceivedCount += nLength;
                // Write-phase replies, for both address and data, must be the 2 bytes {20, 16}.
                if (nReceivedCount == 2) {
                    if ((flags[0] == 20) && (flags[1] == 16)) {
                        bReturnValue = true;
                        nReceivedCount = 0;
                    } else {
                        nReceivedCount = 0;
                    }
                }
            } else if (this.uploadState == UploadState.UploadState_Verify) {
                // The Verify state never confirms. It only clears the count.
                nReceivedCount = 0;
            } else if (this.uploadState == UploadState.UploadState_End) {
                for (int i = 0; i < nLength; i++) {
                    int nSite = nReceivedCount + i;
                    if (nSite < flags.length) {
                        flags[nSite] = data[i];
                    }
                }
                nReceivedCount += nLength;
                // The end command's reply is checked the same way, as 2 bytes {20, 16}.
                if (nReceivedCount == 2) {
                    if ((flags[0] == 20) && (flags[1] == 16)) {
                        bReturnValue = true;
                        nReceivedCount = 0;
                    } else {
                        nReceivedCount = 0;
                    }
                }
            } else {
                // The Null state and any other state discard input and clear the count.
                nReceivedCount = 0;
            }
        }
        return bReturnValue;
    }

    /**
     * Called for each chunk of bytes received from the device. It checks the chunk with confirmRST
     * and, on confirmation, sends the next command for the current state. A chunk that completes
     * no reply leaves everything as it is until the next call. States only move forward (Knock,
     * DevInit, DevSig, Write, End), and a failed check here never resends a command.
     */
    public void receivedData(byte[] data) throws UnsupportedEncodingException, InterruptedException {
        byte[] sendDataBytes;
        if (uploadState == UploadState.UploadState_Knock) {

            // A confirmed knock moves to init and sends its first command. nConfirms = 1 selects
            // the first case below.
            if (confirmRST(UploadState.UploadState_Knock, data)) {
                uploadState = UploadState.UploadState_DevInit;
                sendDataBytes = new byte[]{65, -128, 32};
                writeArrayData(sendDataBytes);
                nConfirms = 1;
            }
        } else if (uploadState == UploadState.UploadState_DevInit) {
            // Each case waits for the reply to the command sent at the step before, then sends the
            // next fixed command and increments nConfirms.
            switch (nConfirms) {
                case 1:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{65, -127, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 2:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{65, -126, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 3:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{65, -104, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 4:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{65, -124, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 5:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{65, -123, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 6:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{65, -122, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 7:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{65, -121, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 8:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{65, -119, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 9:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{65, -127, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 10:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{65, -126, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 11:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        // Step 11 makes six writes in a row without waiting between them, reusing
                        // the 4-byte array for the middle ones. One confirmation is then awaited
                        // for the whole group.
                        sendDataBytes = new byte[]{66, -122, 0, 0};
                        writeArrayData(sendDataBytes);
                        sendDataBytes[0] = 1;
                        sendDataBytes[1] = 1;
                        sendDataBytes[2] = 1;
                        sendDataBytes[3] = 1;
                        writeArrayData(sendDataBytes);
                        sendDataBytes[0] = 3;
                        sendDataBytes[1] = -1;
                        sendDataBytes[2] = -1;
                        sendDataBytes[3] = -1;
                        writeArrayData(sendDataBytes);
                        sendDataBytes[0] = -1;
                        sendDataBytes[1] = 0;
                        sendDataBytes[2] = -128;
                        sendDataBytes[3] = 4;
                        writeArrayData(sendDataBytes);
                        sendDataBytes[0] = 0;
                        sendDataBytes[1] = 0;
                        sendDataBytes[2] = 0;
                        sendDataBytes[3] = -128;
                        writeArrayData(sendDataBytes);
                        sendDataBytes = new byte[]{0, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 12:
                    // nConfirms is 12 here, so confirmRST now expects the 2-byte reply form for
                    // the step-11 writes.
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{69, 5, 4, -41, -62, 0, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 13:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        sendDataBytes = new byte[]{80, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 14:
                    if (confirmRST(UploadState.UploadState_DevInit, data)) {
                        // Init is done. nConfirms restarts at 1 for the four signature reads
                        // handled in the DevSig branch.
                        uploadState = UploadState.UploadState_DevSig;
                        sendDataBytes = new byte[]{86, -96, 3, -4, 0, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms = 1;
                    }
                    break;
                default:
                    break;
            }
        } else if (uploadState == UploadState.UploadState_Read) {
            switch (nConfirms) {
                case 1:
                    // Read goes straight to the first signature read without calling confirmRST on
                    // the data.
                    uploadState = UploadState.UploadState_DevSig;
                    sendDataBytes = new byte[]{86, -96, 3, -4, 0, 32};
                    writeArrayData(sendDataBytes);
                    nConfirms = 1;
                    break;
            }
        } else if (uploadState == UploadState.UploadState_DevSig) {
            switch (nConfirms) {
                case 1:
                    if (confirmRST(UploadState.UploadState_DevSig, data)) {
                        sendDataBytes = new byte[]{86, -96, 3, -3, 0, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 2:
                    if (confirmRST(UploadState.UploadState_DevSig, data)) {
                        sendDataBytes = new byte[]{86, -96, 3, -2, 0, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 3:
                    if (confirmRST(UploadState.UploadState_DevSig, data)) {
                        sendDataBytes = new byte[]{86, -96, 3, -1, 0, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms++;
                    }
                    break;
                case 4:
                    if (confirmRST(UploadState.UploadState_DevSig, data)) {
                        // After the fourth signature reply, the address command for block 0
                        // (address 0) is sent. nConfirms becomes the block index 0, and
                        // bWaitReadySendData makes the next confirmation send block 0's data.
                        uploadState = UploadState.UploadState_Write;
                        sendDataBytes = new byte[]{85, 0, 0, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms = 0;
                        bWaitReadySendData = true;
                    }
                    break;
            }
        } else if (uploadState == UploadState.UploadState_Write) {
            // Each block takes two confirmations. The first answers its address command and
            // releases its data. The second answers the data and moves on to the next address or
            // to the end.
            if (confirmRST(UploadState.UploadState_Write, data)) {
                if (bWaitReadySendData) {
                    bWaitReadySendData = false;
                    if (nConfirms < aryDetachedDatas.size()) {
                        ArrayList<Byte> byteData = aryDetachedDatas.get(nConfirms);
                        aryDataTemp.clear();
                        int count = byteData.size();
                        // For example, a 133-byte block with nPacketLength 20 gives groupCount 6
                        // and lastDataSize 13, so seven packets.
                        int groupCount = count / nPacketLength;
                        int lastDataSize = count % nPacketLength;
                        for (int i = 0; i < groupCount; i++) {
                            ArrayList<Byte> data1 = new ArrayList<>(byteData.subList(nPacketLength * i, nPacketLength * i + nPacketLength));
                            aryDataTemp.add(data1);
                        }
                        if (lastDataSize > 0) {
                            ArrayList<Byte> data2 = new ArrayList<>(byteData.subList(nPacketLength * groupCount, nPacketLength * groupCount + lastDataSize));
                            aryDataTemp.add(data2);
                        }
                        sendData();
                        // Progress is reported when a block's data is sent. With 3 blocks the
                        // delegate sees 1/3, 2/3 and then 1.0, before the last acknowledgement
                        // arrives.
                        float progress = (float) (nConfirms + 1) / aryDetachedDatas.size();
                        if (delegate != null) {
                            delegate.progress(progress);
                        }
                    }
                } else {
                    // The data for block nConfirms has been acknowledged, so move on to the next
                    // block index.
                    nConfirms++;
                    if (nConfirms < aryDetachedDatas.size()) {
                        // Block 1 gets address 64, block 2 gets 128, and so on, adding 64 for each
                        // 128-byte block.
                        nAddressCount += 64;
                        byte sHighSite = (byte) (nAddressCount / 256);
                        byte sLowSite = (byte) (nAddressCount % 256);
                        // The address is sent low byte first. For example, 320 is sent as {85, 64,
                        // 1, 32}. Only the low 16 bits of nAddressCount are sent.
                        sendDataBytes = new byte[]{85, sLowSite, sHighSite, 32};
                        writeArrayData(sendDataBytes);
                        bWaitReadySendData = true;
                    } else {
                        // No blocks are left. Send the end command and wait for its reply in the
                        // End state.
                        uploadState = UploadState.UploadState_End;
                        sendDataBytes = new byte[]{81, 32};
                        writeArrayData(sendDataBytes);
                        nConfirms = 1;
                    }
                }
            }
        } else if (uploadState == UploadState.UploadState_End) {
            // After the end reply, dtrOff and 9600 baud are sent, then the delegate receives this
            // uploader as the completion object. uploadState stays End.
            if (confirmRST(UploadState.UploadState_End, data)) {
                dtrOff();
                System.out.println("success");
                setBaudRate9600();
                if (delegate != null) {
                    delegate.complete(this);
                }
            }
        }
    }
}
