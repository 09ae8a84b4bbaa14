package com.rensavik.bridge.bluetooth;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Lists the serial ports (COM) visible to this computer and marks the ones backed by a Bluetooth
 * device (e.g. {"port":"COM5","bluetooth":true,"name":"...","mac":"..."}). Implemented by querying
 * Windows through PowerShell.
 */
public final class BluetoothPrinters {

    // A Bluetooth port's PnP id carries the device's 12-hex MAC; the BTHENUM\DEV_<MAC> entry gives
    // the device name. The MAC lets the listing tell a paired device from a port with none behind it.
    private static final String SCRIPT = String.join(" ",
            "$ErrorActionPreference='SilentlyContinue';",
            "[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false;",
            "$all = Get-CimInstance Win32_PnPEntity;",
            "$bt = $all | Where-Object { $_.PNPDeviceID -like 'BTHENUM\\DEV_*' };",
            "$out = foreach ($p in ($all | Where-Object { $_.Name -match '\\((COM\\d+)\\)' })) {",
            "$com = [regex]::Match($p.Name, '\\((COM\\d+)\\)').Groups[1].Value;",
            "$isBt = $p.PNPDeviceID -like 'BTHENUM*';",
            "$mac = ''; $dev = '';",
            "if ($isBt) { $m = [regex]::Match($p.PNPDeviceID, '&([0-9A-F]{12})_'); if ($m.Success) { $mac = $m.Groups[1].Value;",
            "$d = $bt | Where-Object { $_.PNPDeviceID -like ('*DEV_' + $mac + '*') } | Select-Object -First 1;",
            "if ($d) { $dev = $d.Name } } }",
            "[pscustomobject]@{ port = $com; description = $p.Name; bluetooth = $isBt; mac = $mac; device = $dev } };",
            "@($out) | ConvertTo-Json -Compress");

    private BluetoothPrinters() {}

    /** COM ports; Bluetooth ones are only listed with a MAC and named after their device when it is known. */
    public static JSONArray list() throws Exception {
        JSONArray result = new JSONArray();
        if (!System.getProperty("os.name", "").toLowerCase().contains("win")) {
            // Non-Windows systems get an empty list, not an error.
            return result; // the listing uses PowerShell, Windows only
        }
        Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", SCRIPT)
                .redirectErrorStream(true).start();
        // Read to end of stream before waiting, so the process cannot stall on a full pipe; the 30
        // s bound only applies after its output closes.
        String json = read(p.getInputStream()).trim();
        p.waitFor(30, TimeUnit.SECONDS);
        if (json.isEmpty()) {
            return result;
        }
        // ConvertTo-Json emits a bare object, not an array, when there is exactly one port; it is
        // wrapped so the loop handles both.
        JSONArray raw = json.startsWith("[") ? new JSONArray(json) : new JSONArray().put(new JSONObject(json));
        for (int i = 0; i < raw.length(); i++) {
            JSONObject r = raw.getJSONObject(i);
            boolean bt = r.optBoolean("bluetooth", false);
            String mac = r.optString("mac", "");
            // Drop Bluetooth ports that have no paired device behind them.
            if (bt && (mac.isEmpty() || "000000000000".equals(mac))) {
                continue;
            }
            String port = r.optString("port");
            String device = r.optString("device", "");
            JSONObject o = new JSONObject();
            o.put("port", port);
            o.put("bluetooth", bt);
            // A known device on COM5 named "PT-210" becomes "PT-210 (COM5)"; otherwise the PnP
            // description is used.
            o.put("name", device.isEmpty() ? r.optString("description", port) : device + " (" + port + ")");
            if (!mac.isEmpty()) {
                o.put("mac", mac);
            }
            result.put(o);
        }
        return result;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
