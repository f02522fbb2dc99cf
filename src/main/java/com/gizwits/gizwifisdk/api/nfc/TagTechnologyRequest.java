package com.gizwits.gizwifisdk.api.nfc;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;

import com.gizwits.gizwifisdk.log.SDKLog;

import java.util.ArrayList;

/**
 * Connects a tag with the first technology of the list that connects: "mifare" is
 * MifareUltralight, "NfcA" and "Ndef" are themselves.
 */
public class TagTechnologyRequest {
    private final ArrayList<String> techList;
    private String techType;
    private TagTechnology techHandle;

    public TagTechnologyRequest(ArrayList<String> techList) {
        this.techList = techList;
    }

    public boolean connect(Tag tag) {
        close();
        for (String name : techList) {
            TagTechnology tech = null;
            String type = name;
            if ("mifare".equals(name)) {
                tech = MifareUltralight.get(tag);
                type = "MifareUltralight";
            } else if ("NfcA".equals(name)) {
                tech = NfcA.get(tag);
            } else if ("Ndef".equals(name)) {
                tech = Ndef.get(tag);
            }
            if (tech == null) continue;
            try {
                tech.connect();
                techHandle = tech;
                techType = type;
                return true;
            } catch (Exception e) {
                SDKLog.e("nfc connect " + type + " error:" + e);
            }
        }
        return false;
    }

    private void close() {
        if (techHandle == null) return;
        try {
            techHandle.close();
        } catch (Exception e) {
            SDKLog.e("nfc close error:" + e);
        }
        techHandle = null;
        techType = null;
    }

    /**
     * The connected type: "MifareUltralight", "NfcA" or "Ndef"; null before a connect.
     */
    public String getTechType() {
        return techType;
    }

    public TagTechnology getTechHandle() {
        return techHandle;
    }
}
