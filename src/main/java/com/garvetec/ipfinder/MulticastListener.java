package com.garvetec.ipfinder;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class MulticastListener extends Thread {

    /**
     * First byte that every accepted datagram must carry; any other value is ignored.
     */
    final int MAGIC_CONTROLLER = 103;

    /**
     * Second-byte command codes: 40 selects the attribute-based hello, 34 the fixed-layout hello
     * with a little-endian serial.
     */
    final int CMD_CONTROLLER_HELLO_V8 = 40;
    final int CMD_CONTROLLER_HELLO_WITH_INFORMATION = 34;

    final int HELLO_TYPE_UINT32 = 0;
    final int HELLO_ATTR_PRODUCT = 1;
    final int HELLO_ATTR_SOFTWARE_VERSION = 3;
    final int V8OBJECTTYPE_MCENTER_PROCESS = 3;

    /**
     * Length/type byte values for hello attributes: 1 to 63 mean a string of that many bytes, 101
     * to 163 a binary block of the value minus 100 bytes, and 0 a four-byte integer; 64 and 164
     * serve only as exclusive upper bounds.
     */
    final int HELLO_TYPE_STRING_LENGTH_1 = 1;
    final int HELLO_TYPE_STRING_LENGTH_64 = 64;
    final int HELLO_TYPE_BINARY_LENGTH_1 = 101;
    final int HELLO_TYPE_BINARY_LENGTH_64 = 164;

    /**
     * Hardware codes carried in the product attribute. mapProduct turns codes 1, 2, 4 and 5 into
     * adapter types, and productAsString names codes 35 to 39, 45 to 48, 50, 61 and 62 directly.
     */
    final int AUDIOHARDWARE_ACTUATOR_1ZONE = 1;
    final int AUDIOHARDWARE_ACTUATOR_4ZONE = 2;
    final int AUDIOHARDWARE_ZONECARD = 3;
    final int AUDIOHARDWARE_AUDIOBOX_1ZONE = 4;
    final int AUDIOHARDWARE_COMBI6426 = 5;
    final int AUDIOHARDWARE_C4 = 6;

    final int AUDIOHARDWARE_NEWINST_MIN = 35;

    final int AUDIOHARDWARE_RP010 = 35;
    final int AUDIOHARDWARE_RP310 = 36;
    final int AUDIOHARDWARE_RP311 = 37;
    final int AUDIOHARDWARE_RP340 = 38;
    final int AUDIOHARDWARE_RP341 = 39;

    final int AUDIOHARDWARE_SC340 = 45;
    final int AUDIOHARDWARE_SC344 = 46;
    final int AUDIOHARDWARE_SC348 = 47;
    final int AUDIOHARDWARE_SC040 = 48;
    final int AUDIOHARDWARE_WL010 = 49;
    final int AUDIOHARDWARE_SC044 = 50;

    final int AUDIOHARDWARE_NEWINST_MAX = 50;

    final int AUDIOHARDWARE_INST18_MIN = 60;
    final int AUDIOHARDWARE_PI = 60;
    final int AUDIOHARDWARE_SC344V2 = 61;
    final int AUDIOHARDWARE_AUDIOBOX_150 = 62;
    final int AUDIOHARDWARE_INST18_MAX = 80;

    /**
     * Adapter types. The last two decimal digits of a serial are compared against these, and
     * productAsString turns most of them into display names.
     */
    final int ADAPTERTYPE_WIRELESS = 1;
    final int ADAPTERTYPE_RS232 = 2;
    final int ADAPTERTYPE_SLAVE_C3 = 3;
    final int ADAPTERTYPE_SLAVE_X3 = 4;
    final int ADAPTERTYPE_MUSICSERVER = 5;
    final int ADAPTERTYPE_PROCESSOR = 6;
    final int ADAPTERTYPE_IR = 7;
    final int ADAPTERTYPE_ETHKPC = 8;
    final int ADAPTERTYPE_DUMMY = 10;
    final int ADAPTERTYPE_VDR = 11;
    final int ADAPTERTYPE_CARD_STREAMSOURCE = 15;

    final int ADAPTERTYPE_TCP = 17;
    final int ADAPTERTYPE_KEYPAD_TOUCH = 18;

    final int ADAPTERTYPE_OLD_MUSICSERVER = 20;
    final int ADAPTERTYPE_MPLAYER_USING_ALSA = 91;
    final int ADAPTERTYPE_MPLAYER_USING_STREAMCARD = 22;
    final int ADAPTERTYPE_SNR_ACTUATOR1 = 21;
    final int ADAPTERTYPE_SNR_ACTUATOR4 = 24;
    final int ADAPTERTYPE_MUSICCENTER = 25;
    final int ADAPTERTYPE_SLAVE_C4 = 26;
    final int ADAPTERTYPE_IR_RS232 = 27;
    final int ADAPTERTYPE_IPHONE = 28;
    final int ADAPTERTYPE_INSTREAMER = 29;
    final int ADAPTERTYPE_TSERVER = 30;
    final int ADAPTERTYPE_SNR_AUDIOBOX1 = 31;
    final int ADAPTERTYPE_RTI_DRIVER = 32;
    final int ADAPTERTYPE_SNR_COMBI6426 = 33;


    /**
     * One discovered device, keyed by its decimal serial string in name; a hello with an equal
     * name updates the existing entry instead of adding another.
     */
    public class DeviceEntry {
        public String name;
        public String addr;
        public long   version;
        public long   lastPingTime;     // in msec
        public boolean bValid = true;   // will be set to false if more than a given time interval is passed since the last device hello of this device

        DeviceEntry() {}

        @Override
        public String toString() {
            // version holds major times 100 plus minor, so 812 prints as V8.12 and 805 is
            // zero-padded to V8.05; the fields are tab-separated as name, version, address.
            String sver2 = "" + version % 100;
            if(sver2.length() < 2)
                sver2 = "0" + sver2;
            return name + "\t" + "V" + (version/100) + "." + sver2 + "\t" + addr;
        }
    }

    /**
     * Raised by scan() and polled once a second by run(), only before the socket is opened; run()
     * clears it when listening starts.
     */
    boolean bClScan = false;
    MulticastEventHandler clHandler;
    /**
     * Stays null if the literal cannot be resolved; run() then logs an error and ends without
     * listening.
     */
    InetAddress MCAST_GROUP = null;
    /**
     * Filled only by the listener thread and handed out as the same object by getDeviceList, so
     * callers see entries appear and change in place.
     */
    List<DeviceEntry> aClDeviceList;
    Context clContext;


    public MulticastListener(Context context, MulticastEventHandler clCallback) {
        clHandler = clCallback;
        clContext = context;
        aClDeviceList = new ArrayList<DeviceEntry>();
        try {
            MCAST_GROUP = InetAddress.getByName("224.0.0.100");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }


    void trace(String sLog) {
        Log.d("let", sLog);
    }

    void error(String sLog) {
        Log.e("let", sLog);
    }

    /**
     * Only releases the wait in run(); the socket is opened at the next poll, within about a
     * second.
     */
    public final void scan() {
        bClScan = true;
    }


    /**
     * Returns the live list, not a copy; entries whose bValid is false are still present.
     */
    public final List<DeviceEntry> getDeviceList() {
        return aClDeviceList;
    }


    @Override
    public void run() {

        MulticastSocket socket = null;
        DatagramPacket packet;

        trace("Multicast listener thread started.");

        // Without the Wi-Fi service the method logs an error and returns, so nothing is
        // discovered.
        WifiManager wifi = (WifiManager) clContext.getSystemService(Context.WIFI_SERVICE);

        if (wifi != null) {

            if (MCAST_GROUP == null) {
                error("Multicast group not set");
                return;
            }

            // Android Wi-Fi may filter multicast frames unless a multicast lock is held. The
            // finally block releases the lock on every exit from the try, including an interrupt
            // during the wait.
            WifiManager.MulticastLock lock = wifi.createMulticastLock("Log_Tag");
            lock.acquire();

            try {

                // An interrupt while waiting ends the thread through the finally block, with no
                // socket opened.
                while (!bClScan) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                bClScan = false;

                // Binding to 4002 is what lets the group's datagrams reach this socket; the time
                // to live applies only to packets sent from it.
                socket = new MulticastSocket(4002); // must bind receive side
                socket.setTimeToLive(2);
                socket.joinGroup(MCAST_GROUP);
                // The 250 ms timeout makes receive return regularly, so the timeout sweep below
                // still runs when no device is sending.
                socket.setSoTimeout(250);

                // Datagrams longer than 1024 bytes are truncated; the one packet object is reused
                // for every receive.
                byte[] inbuf = new byte[1024];
                packet = new DatagramPacket(inbuf, inbuf.length);
                aClDeviceList.clear();
                // lStartTime doubles as the timer for the once-a-second sweep.
                long lStartTime = System.currentTimeMillis();

                while (true) {

                    // Reset on each pass because the packet is reused: after a timeout it still
                    // holds the previous datagram, and a zero length keeps that datagram from
                    // being handled twice.
                    long length = 0;

                    try {
                        socket.receive(packet);
                        length = packet.getLength();
                    } catch (InterruptedIOException e) {
                        // nothing to do, will retry later
                    }

                    if (length >= 1) {
                        byte [] data = packet.getData();
                        // InetAddress.toString gives "hostname/ip", with nothing before the slash
                        // when no name is known, so stripping the slash yields the bare dotted
                        // address in that case.
                        String sIP = packet.getAddress().toString();

                        if(sIP.startsWith("/")) // remove leading '/'
                            sIP = sIP.substring(1);

                        // data[0] is a signed byte, but 103 fits in its range, so the comparison
                        // works without masking.
                        if (length >= 2 && data[0] == MAGIC_CONTROLLER) {
                            switch (data[1]) {
                                case CMD_CONTROLLER_HELLO_V8:
                                    long serial = 0;
                                    long uiProduct = 0;
                                    long uiVersion = 0;
                                    long uiTmp;
                                    // Byte 10 holds the attribute count, so 11 bytes is the
                                    // minimum; a shorter packet leaves the switch.
                                    if (length < 11)
                                        break;
                                    // serial number from bytes 4..7, most significant byte first
                                    uiTmp = data[4]; if(uiTmp < 0) uiTmp += 256; serial = (serial << 8) | uiTmp;
                                    // Java bytes are signed, so adding 256 restores the unsigned
                                    // value: a byte of 0xC8 reads as -56 and becomes 200 before it
                                    // is shifted in.
                                    uiTmp = data[5]; if(uiTmp < 0) uiTmp += 256; serial = (serial << 8) | uiTmp;
                                    uiTmp = data[6]; if(uiTmp < 0) uiTmp += 256; serial = (serial << 8) | uiTmp;
                                    uiTmp = data[7]; if(uiTmp < 0) uiTmp += 256; serial = (serial << 8) | uiTmp;

                                    // The last two decimal digits of the serial give the adapter
                                    // type. For example, serial 1234525 gives 25, the music
                                    // center. Only types 21, 24, 25 and 26 are processed further.
                                    long uiM100 = serial%100;

                                    if (uiM100 == ADAPTERTYPE_SNR_ACTUATOR1 || uiM100 == ADAPTERTYPE_SNR_ACTUATOR4 ||
                                            uiM100 == ADAPTERTYPE_MUSICCENTER || uiM100 == ADAPTERTYPE_SLAVE_C4) {

                                        // check for type
                                        int current = 8;
                                        // Byte 8 must be object type 3, otherwise the packet is
                                        // dropped; byte 9 is skipped and byte 10 gives the
                                        // attribute count.
                                        int type = data[current];
                                        if (type != V8OBJECTTYPE_MCENTER_PROCESS)
                                            break;
                                        current++;
                                        // skip one byte
                                        current++;

                                        // The count is read as a signed byte, so a value above 127
                                        // becomes negative and the loop below does not run.
                                        int uiAttr = data[current];
                                        current++;
                                        int id;
                                        int bytelen;
                                        // Each attribute is an id byte, a length/type byte, and a
                                        // payload whose size that second byte encodes; parsing
                                        // stops at the first attribute that does not fit or has an
                                        // unknown type.
                                        for (int nAttr = 0; nAttr < uiAttr; nAttr++) {
                                            // Only the two header bytes are checked here; a string
                                            // or binary payload that runs past the end is caught
                                            // by this check on the next pass.
                                            if (current + 2 > length)
                                                break;
                                            id = data[current + 0];
                                            bytelen = data[current + 1] & 0xFF;
                                            current += 2;

                                            if ((bytelen >= HELLO_TYPE_BINARY_LENGTH_1) &&
                                                (bytelen < HELLO_TYPE_BINARY_LENGTH_64)) {
                                                // The binary payload size is the type value minus
                                                // 100: 101 skips one byte, 110 skips ten.
                                                current += bytelen - HELLO_TYPE_BINARY_LENGTH_1 + 1;
                                            } else if ((bytelen >= HELLO_TYPE_STRING_LENGTH_1) &&
                                                    (bytelen < HELLO_TYPE_STRING_LENGTH_64)) {
                                                // The string payload size equals the type value, so
                                                // 5 skips five bytes.
                                                current += bytelen - HELLO_TYPE_STRING_LENGTH_1 + 1;
                                            } else if (bytelen == HELLO_TYPE_UINT32) {
                                                // A truncated integer ends the whole attribute loop,
                                                // not just this attribute, because break leaves the
                                                // for loop.
                                                if (current + 4 > length)
                                                    break;
                                                // Four bytes are read most significant first and
                                                // each is masked to 0..255, giving an unsigned
                                                // 32-bit value in a long.
                                                uiTmp = data[current + 0] & 0xFF; uiTmp <<= 8; uiTmp |= data[current + 1] & 0xFF; uiTmp <<= 8; uiTmp |= data[current + 2] & 0xFF; uiTmp <<= 8; uiTmp |= data[current + 3] & 0xFF;
                                                if (id == HELLO_ATTR_PRODUCT) {
                                                    // The product goes through mapProduct, so hardware
                                                    // codes 1, 2, 4 and 5 become adapter types 21, 24,
                                                    // 31 and 33; an integer attribute with any other id
                                                    // is read and discarded.
                                                    uiProduct = mapProduct((int) uiTmp);
                                                } else if (id == HELLO_ATTR_SOFTWARE_VERSION)
                                                    uiVersion = uiTmp;
                                                current += 4;
                                            } else {
                                                System.out.println("unknown attr data type " + bytelen);
                                                break;
                                            }
                                        }

                                        // patch serial text if product id exists
                                        if (uiProduct != 0) {
                                            // Replaces the serial's last two digits with the
                                            // product's: serial 1234521 with product 24 becomes
                                            // 1234500 + 24 = 1234524.
                                            serial = (serial / 100)*100 + uiProduct%100;
                                        }

                                        // A product of 0, meaning no product attribute was seen,
                                        // yields an empty name.
                                        String sProduct = productAsString((int) uiProduct);
                                        String sSerial = String.valueOf(serial);

                                        // Linear search by serial string. A match refreshes the
                                        // address, version and time, and notifies the handler only
                                        // if the entry had timed out, so a steadily present device
                                        // is reported once.
                                        int idx = 0;
                                        while (idx < aClDeviceList.size()) {
                                            DeviceEntry entry = aClDeviceList.get(idx);
                                            if (entry.name.equals(sSerial)) {
                                                entry.addr = sIP;
                                                entry.version = uiVersion;
                                                entry.lastPingTime = System.currentTimeMillis();

                                                if(!entry.bValid) {
                                                    trace("Re-added V8Hello " + entry.name);
                                                    clHandler.gotNewServerHello(sSerial, sIP, "" + uiVersion, sProduct);
                                                }

                                                entry.bValid = true;

                                                break;
                                            }
                                            idx++;
                                        }
                                        // Reaching the end of the list means the serial is new: it
                                        // is appended as valid and reported.
                                        if (idx == aClDeviceList.size()) {
                                            DeviceEntry entry = new DeviceEntry();
                                            entry.name = sSerial;
                                            entry.addr = sIP;
                                            entry.version = uiVersion;
                                            entry.lastPingTime = System.currentTimeMillis();
                                            aClDeviceList.add(entry);
                                            // The version is passed as plain decimal text, such as
                                            // "812", not in the V8.12 form of toString.
                                            clHandler.gotNewServerHello(sSerial, sIP, "" + uiVersion, sProduct);
                                        }
                                    }
                                    break;

                                case CMD_CONTROLLER_HELLO_WITH_INFORMATION:
                                    String sProduct = "";
                                    long lSerial = 0;
                                    long lTmp;
                                    // Bytes 11 and 12 hold the version, so 13 bytes is the
                                    // minimum.
                                    if (length < 13)
                                        break;
                                    // serial number from bytes 6..3, most significant byte first
                                    lTmp = data[6]; if(lTmp < 0) lTmp += 256; lSerial = (lSerial << 8) | lTmp;
                                    lTmp = data[5]; if(lTmp < 0) lTmp += 256; lSerial = (lSerial << 8) | lTmp;
                                    lTmp = data[4]; if(lTmp < 0) lTmp += 256; lSerial = (lSerial << 8) | lTmp;
                                    lTmp = data[3]; if(lTmp < 0) lTmp += 256; lSerial = (lSerial << 8) | lTmp;

                                    lTmp = lSerial%100;
                                    // Same adapter-type filter as the V8 hello. This format
                                    // carries no product attribute, so the serial is not patched
                                    // and the product name stays empty.
                                    if (lTmp == ADAPTERTYPE_SNR_ACTUATOR1 || lTmp == ADAPTERTYPE_SNR_ACTUATOR4 ||
                                            lTmp == ADAPTERTYPE_MUSICCENTER || lTmp == ADAPTERTYPE_SLAVE_C4) {

                                        long lVers = 0;
                                        // The version is a 16-bit little-endian value: byte 11 =
                                        // 0x2C and byte 12 = 0x03 give 0x032C, which is 812, shown
                                        // as V8.12.
                                        lVers = data[12] & 0xFF; lVers = (lVers << 8); lVers |= data[11] & 0xFF;

                                        String sSerial = String.valueOf(lSerial);

                                        // Same merge as the V8 path, with identical notification
                                        // rules.
                                        int idx = 0;
                                        while (idx < aClDeviceList.size()) {
                                            DeviceEntry entry = aClDeviceList.get(idx);
                                            if (entry.name.equals(sSerial)) {
                                                entry.addr = sIP;
                                                entry.version = lVers;
                                                entry.lastPingTime = System.currentTimeMillis();

                                                if(!entry.bValid) {
                                                    trace("Re-added V7Hello " + entry.name);
                                                    clHandler.gotNewServerHello(sSerial, sIP, "" + lVers, sProduct);
                                                }

                                                entry.bValid = true;

                                                break;
                                            }
                                            idx++;
                                        }
                                        if (idx == aClDeviceList.size()) {
                                            DeviceEntry entry = new DeviceEntry();
                                            entry.name = sSerial;
                                            entry.addr = sIP;
                                            entry.version = lVers;
                                            entry.lastPingTime = System.currentTimeMillis();
                                            aClDeviceList.add(entry);
                                            clHandler.gotNewServerHello(sSerial, sIP, "" + lVers, sProduct);
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                    // check ping list for outdated entries
                    if(System.currentTimeMillis() - lStartTime > 1000) {

                        long lNow = System.currentTimeMillis();
                        // Restarting the timer here keeps sweeps at least one second apart.
                        lStartTime = System.currentTimeMillis();

                        // find outdated entries
                        for (int i = 0; i < aClDeviceList.size(); i++) {
                            DeviceEntry entry = aClDeviceList.get(i);
                            if(entry.bValid) {
                                int iElapsed = (int) (lNow - entry.lastPingTime);
                                // Timed-out entries stay in the list with bValid false and no
                                // handler call; a later hello with the same serial revalidates and
                                // reports them again.
                                if (iElapsed > 5000) { // 5s
                                    entry.bValid = false;
                                    trace("# Timeout for server: SNR=" + entry.name + " IP=" + entry.addr + " (" + iElapsed + " msec)");
                                }
                            }
                        }
                    }

                }   // while (true)

            } catch (IOException e) {
                // Any IOException other than a receive timeout, such as a failure to bind or join,
                // ends the thread; the finally block closes the socket if it was opened and
                // releases the lock.
                Log.w("MulticastListener", "IOException");
            } finally {
                if (socket != null)
                    socket.close();
                lock.release();
            }
        } else {
            error("Could not access wifi manager");
        }
    }   // run


    /**
     * Translates the four hardware codes that have an adapter-type counterpart (1 to 21, 2 to 24,
     * 4 to 31, 5 to 33); every other value comes back unchanged, so codes such as 35 still get a
     * name in productAsString.
     */
    int mapProduct(int p) {

        switch(p) {
            case AUDIOHARDWARE_ACTUATOR_1ZONE:
                p = ADAPTERTYPE_SNR_ACTUATOR1;
                break;
            case AUDIOHARDWARE_ACTUATOR_4ZONE:
                p = ADAPTERTYPE_SNR_ACTUATOR4;
                break;
            case AUDIOHARDWARE_AUDIOBOX_1ZONE:
                p = ADAPTERTYPE_SNR_AUDIOBOX1;
                break;
            case AUDIOHARDWARE_COMBI6426:
                p = ADAPTERTYPE_SNR_COMBI6426;
                break;
        }

        return p;
    }


    /**
     * Display name for an adapter type or hardware code; any code without a case, 0 included,
     * returns an empty string.
     */
    String productAsString(int product) {
        switch(product) {
            case ADAPTERTYPE_WIRELESS:
                return "WirelessHub";
            case ADAPTERTYPE_RS232:
                return "RS232";
            case ADAPTERTYPE_SLAVE_C3:
                return "CardHost";
            case ADAPTERTYPE_SLAVE_X3:
                return "X3";
            case ADAPTERTYPE_IR:
                return "RS232/2";
            case ADAPTERTYPE_ETHKPC:
                return "KeypadHub";
            case ADAPTERTYPE_DUMMY:
                return "Temporary";
            case ADAPTERTYPE_VDR:
                return "GarvetecVDR";
            case ADAPTERTYPE_CARD_STREAMSOURCE:
                return "StreamSource";
            case ADAPTERTYPE_KEYPAD_TOUCH:
                return "KeypadTouch";
            case ADAPTERTYPE_SNR_ACTUATOR1:
                return "Actuator1";
            case ADAPTERTYPE_SNR_ACTUATOR4:
                return "Actuator4";
            case ADAPTERTYPE_MUSICCENTER:
                return "MusicCenter";
            case ADAPTERTYPE_SLAVE_C4:
                return "C4";
            case ADAPTERTYPE_IR_RS232:
                return "IR+RS232";
            case ADAPTERTYPE_IPHONE:
                return "IPhone";
            case ADAPTERTYPE_INSTREAMER:
                return "Instreamer";
            case ADAPTERTYPE_SNR_AUDIOBOX1:
                return "AudioBox1";
            case ADAPTERTYPE_RTI_DRIVER:
                return "RTI-Driver";
            case ADAPTERTYPE_SNR_COMBI6426:
                return "SC6426";
            case AUDIOHARDWARE_RP010:
                return "RP010";
            case AUDIOHARDWARE_RP310:
                return "RP310";
            case AUDIOHARDWARE_RP311:
                return "RP311";
            case AUDIOHARDWARE_RP340:
                return "RP340";
            case AUDIOHARDWARE_RP341:
                return "RP341";
            case AUDIOHARDWARE_SC340:
                return "SC340";
            case AUDIOHARDWARE_SC344:
                return "SC344";
            case AUDIOHARDWARE_SC348:
                return "SC348";
            case AUDIOHARDWARE_SC040:
                return "SC040";
            case AUDIOHARDWARE_SC044:
                return "SC044";
            case AUDIOHARDWARE_SC344V2:
                return "SC344V2";
            case AUDIOHARDWARE_AUDIOBOX_150:
                return "AudioBox P150";
        }
        return "";
    }
}
