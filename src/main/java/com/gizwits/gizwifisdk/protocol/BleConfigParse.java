/*
 * Parses a BLE advertisement into a MAC, a product key and a work status. The constructor walks
 * the length-prefixed AD structures and keeps each one. It also joins the bodies of type 0xff
 * structures into scanValue. The size of scanValue picks the layout: 22 to 24 bytes runs
 * oldParseAdv on the structure list, more than 24 runs parseAdv on the joined bytes, and fewer
 * parses nothing. success is set only when both MAC and product key were found.
 */
package com.gizwits.gizwifisdk.protocol;

import com.gizwits.gizwifisdk.api.Utils;
import com.gizwits.gizwifisdk.enumration.GizBleWorkStatusType;

import java.util.ArrayList;
import java.util.List;

public class BleConfigParse extends ProtocolBase {
    private boolean success = false;

    private String mac;
    private String productKey;
    /**
     * This default stays when neither parser sees a status field.
     */
    private GizBleWorkStatusType workStatus = GizBleWorkStatusType.OnBording;

    /**
     * A null or empty list accepts any product key. Otherwise a key must appear in the list
     * exactly, as lowercase hex.
     */
    private List<String> filterPkList;


    public BleConfigParse(byte[] advDatas, List<String> filterPkList) {
        // A null input leaves success false and every field at its default.
        if(advDatas == null) {
            return;
        }

        this.filterPkList = filterPkList;

        byte[] scanValue = new byte[]{};
        int currentPos = 0;
        List<byte[]> advDataList = new ArrayList<>();
        int advDataLen = 0;
        //解析广播数据
        List<String> advHexList = new ArrayList<>();
        try {
            // Each structure is one length byte followed by that many bytes, the first being its
            // type. A zero length or the end of the array stops the walk.
            while (currentPos < advDatas.length && advDatas[currentPos] != 0) {
                // The length byte is signed. A value of 0x80 or more reads as negative, and a
                // length running past the array end makes arraycopy throw; either way the catch
                // below returns.
                advDataLen = advDatas[currentPos];
                byte[] advData = new byte[advDataLen];
                System.arraycopy(advDatas, currentPos + 1, advData, 0, advDataLen);
                advDataList.add(advData);
                // Example: bytes 05 ff 01 02 03 04 give advData ff 01 02 03 04 and append 01 02 03
                // 04 to scanValue.
                if ((advData[0] & 0xff) == 0xff) {
                    //厂家数据
                    byte[] manuDatas = new byte[(advDataLen - 1)];
                    System.arraycopy(advData, 1, manuDatas, 0, manuDatas.length);
                    scanValue = byteMergerAll(scanValue, manuDatas);
                }
                advHexList.add(bytesToHexString(advData, ""));
                currentPos += advDataLen + 1;
            }
        }  catch (Exception e) {
            // Any failure abandons the whole parse, even after good structures, because neither
            // layout parser runs and success stays false.
            return;
        }

        /*****************************************
         * 老版本解析
         ******************************************/
        boolean isOldEdition = scanValue.length >= 22 && scanValue.length <= 24;
        if (isOldEdition) {
            oldParseAdv(advDataList);
        }

        //新版本解析
        if (scanValue.length > 24) {
            parseAdv(scanValue);
        }

        if (mac != null && productKey != null) {
            success = true;
        }
    }

    /**
     * Walks the joined manufacturer bytes as a second level of length-prefixed fields. Each field
     * is classified by its length alone: 6 to 8 bytes is the MAC, 16 the product key and 1 the
     * work status; other lengths are skipped. A later field of the same kind overwrites an earlier
     * one.
     */
    private void parseAdv(byte[] advDataList) {
        if (advDataList == null) return;
        if (advDataList.length == 0) return;

        int advLen = 0;

        int pos = 0;
        while (pos <= advDataList.length - 1) {
            advLen = advDataList[pos];
            int nextAdvPos = pos + advLen + 1;
            // 如果你长度不够下一条DATA 则失败
            if (advLen <= 0 || advDataList.length < nextAdvPos) {
                break;
            }
            byte[] advValue = new byte[advLen];
            System.arraycopy(advDataList, pos + 1, advValue, 0, advValue.length);
            if (advLen >= 6 && advLen <= 8) {
                String macTmp = bytesToHexString(advValue, "");
                // An 8-byte MAC gives 16 hex digits and is cut to its first 15. Six and seven
                // bytes give 12 and 14 digits, kept unchanged.
                if (macTmp.length() == 16) {
                    macTmp = macTmp.substring(0, 15);
                }
                mac = macTmp;
            }
            if (advLen == 16) {
                // Lowercased before filtering so it compares against lowercase list entries.
                String productKey = bytesToHexString(advValue, "").toLowerCase();
                if (isMatchPk(productKey)){
                    this.productKey = productKey;
                }
            }
            if (advLen == 1) {
                workStatus = GizBleWorkStatusType.valueOf(advValue[0] & 0xff);
            }
            pos += advLen + 1;
        }
    }

    private boolean isMatchPk(String productKey) {
        if (filterPkList == null || filterPkList.size() == 0) {
            return true;
        }

        if (filterPkList.contains(productKey)) {
            return true;
        }

        return false;
    }

    /**
     * Reads the type 0xff structures directly, classifying each by its total length including the
     * type byte. Length 7 or 8 gives a 6- or 7-byte MAC, and 17 gives a 16-byte product key.
     * Length 25 gives an 8-byte MAC cut to 15 hex digits, followed by a 16-byte key. Length 2
     * gives a status byte. Later matches overwrite earlier ones.
     */
    private void oldParseAdv(List<byte[]> advDataList) {
        byte[] nAdvData;
        for (int i = 0; i < advDataList.size(); i++) {
            nAdvData = advDataList.get(i);
            //mac
            if ((nAdvData[0] & 0xff) == 0xff && (nAdvData.length == 7 || nAdvData.length == 8)) {
                if (nAdvData.length == 7) {
                    byte[] macTmp = new byte[6];
                    System.arraycopy(nAdvData, 1, macTmp, 0, 6);
                    mac = Utils.bytesToHexString(macTmp, "");
                } else if (nAdvData.length == 8) {
                    byte[] macTmp = new byte[7];
                    System.arraycopy(nAdvData, 1, macTmp, 0, 7);
                    mac = Utils.bytesToHexString(macTmp, "");
                }

            }

            //pk
            if ((nAdvData[0] & 0xff) == 0xff && nAdvData.length == 17) {
                byte[] pk16 = new byte[16];
                System.arraycopy(nAdvData, 1, pk16, 0, 16);
                if (isMatchPk(Utils.bytesToHexString(pk16, "").toLowerCase())){
                    productKey = Utils.bytesToHexString(pk16, "").toLowerCase();
                }

            }
            if ((nAdvData[0] & 0xff) == 0xff && nAdvData.length == 25) {
                //mac
                byte[] macTmp = new byte[8];
                System.arraycopy(nAdvData, 1, macTmp, 0, 8);
                String macTmpStr = Utils.bytesToHexString(macTmp, "");
                // Eight bytes give 16 hex digits. Keeping 15 matches the trim in parseAdv.
                mac = macTmpStr.substring(0, 15);

                //pk
                byte[] pk16 = new byte[16];
                System.arraycopy(nAdvData, 9, pk16, 0, 16);
                if (isMatchPk(Utils.bytesToHexString(pk16, "").toLowerCase())){
                    productKey = Utils.bytesToHexString(pk16, "").toLowerCase();
                }
            }
            //mode
            if ((nAdvData[0] & 0xff) == 0xff && nAdvData.length == 2) {
                workStatus = GizBleWorkStatusType.valueOf(nAdvData[1] & 0xFF);
            }
        }
    }

    public boolean getSuccess() {
        return success;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getMac() {
        return mac;
    }

    public GizBleWorkStatusType getWorkStatus() {
        return workStatus;
    }

}
