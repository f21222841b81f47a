// Stand-in for the Atol cash register driver ru.atol.drivers10 (a device; not served by Maven
// Central / Google Maven). It answers as a cash register without a fiscal storage would: open
// always connects, shifts open and close, X reports, text and receipts succeed while connected,
// and receipts get document, receipt and shift numbers but no fiscal sign or storage number. The
// shift state belongs to the one register, so every driver object shares it.
package ru.atol.drivers10.fptr;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Fptr {

    private static final int PARAM_JSON_DATA = 65645;
    private static final int PARAM_DATE_TIME = 65590;

    private static final int ERROR_NONE = 0;
    private static final int ERROR_NO_CONNECTION = 2;
    private static final int ERROR_INVALID_SETTINGS = 7;
    private static final int ERROR_INVALID_REQUEST = 8;

    // The register: one per process
    private static boolean shiftOpened;
    private static DateTime shiftOpenedAt;
    private static int shiftNumber;
    private static int documentNumber;
    private static int receiptNumber;

    private final Map<Integer, Object> params = new HashMap<>();
    private JsonObject settings = JsonParser.parseString("{\"Port\": \"1\", \"UsbDevicePath\": \"auto\"}").getAsJsonObject();
    private boolean opened;
    private int errorCode = ERROR_NONE;
    private String errorDescription = "Ошибок нет";

    public Fptr(Context context) {
    }

    public String getSettings() {
        return settings.toString();
    }

    public int setSettings(String value) {
        try {
            settings = JsonParser.parseString(value).getAsJsonObject();
            return ok();
        } catch (RuntimeException e) {
            return error(ERROR_INVALID_SETTINGS, "Неверные настройки драйвера");
        }
    }

    public String getSingleSetting(String name) {
        JsonElement value = settings.get(name);
        return (value != null && !value.isJsonNull()) ? value.getAsString() : null;
    }

    public boolean isOpened() {
        return opened;
    }

    public int open() {
        opened = true;
        return ok();
    }

    public int close() {
        opened = false;
        return ok();
    }

    /**
     * The real driver frees its native instance here and the object must not be used again; this
     * one only marks itself closed, so open() works on it afterwards.
     */
    public void destroy() {
        opened = false;
    }

    public void setParam(int param, int value) {
        params.put(param, value);
    }

    public void setParam(int param, boolean value) {
        params.put(param, value);
    }

    public void setParam(int param, String value) {
        params.put(param, value);
    }

    public String getParamString(int param) {
        Object value = params.get(param);
        return (value != null) ? value.toString() : null;
    }

    public Date getParamDateTime(int param) {
        return (Date) params.get(param);
    }

    public int errorCode() {
        return errorCode;
    }

    public String errorDescription() {
        return errorDescription;
    }

    /**
     * Every query also gives the register's clock.
     */
    public int queryData() {
        // The real driver fills only the values for the kind of data named in its data-type
        // parameter; this one ignores that parameter and always gives the clock and nothing else.
        if (!opened) {
            return notConnected();
        }
        params.put(PARAM_DATE_TIME, new Date());
        return ok();
    }

    public int printText() {
        return opened ? ok() : notConnected();
    }

    public int report() {
        return opened ? ok() : notConnected();
    }

    public int continuePrint() {
        return opened ? ok() : notConnected();
    }

    public int updateFnmKeys() {
        return opened ? ok() : notConnected();
    }

    /**
     * Takes the JSON task from the JSON parameter and puts the answer in its place.
     */
    public int processJson() {
        if (!opened) {
            return notConnected();
        }
        JsonObject request;
        try {
            // Only type, and total for a sell, are read; the real driver checks the whole task and
            // prints its items, while here every other field is ignored.
            request = JsonParser.parseString(getParamString(PARAM_JSON_DATA)).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(ERROR_INVALID_REQUEST, "Неверное JSON-задание");
        }
        JsonElement typeElement = request.get("type");
        String type = (typeElement != null && !typeElement.isJsonNull()) ? typeElement.getAsString() : "";
        JsonObject answer = new JsonObject();
        synchronized (Fptr.class) {
            switch (type) {
                case "getDeviceInfo":
                    JsonObject deviceInfo = new JsonObject();
                    deviceInfo.addProperty("modelName", "АТОЛ (без фискального накопителя)");
                    deviceInfo.addProperty("ffdVersion", "1.05");
                    answer.add("deviceInfo", deviceInfo);
                    break;
                case "getDeviceStatus":
                    JsonObject deviceStatus = new JsonObject();
                    deviceStatus.addProperty("paperPresent", true);
                    deviceStatus.addProperty("fiscal", false);
                    answer.add("deviceStatus", deviceStatus);
                    break;
                case "getShiftStatus":
                    JsonObject shiftStatus = new JsonObject();
                    shiftStatus.addProperty("state", shiftOpened ? "opened" : "closed");
                    shiftStatus.addProperty("number", shiftNumber);
                    if (shiftOpened) {
                        shiftStatus.addProperty("expiredTime", shiftOpenedAt.plusHours(24).toString());
                    }
                    answer.add("shiftStatus", shiftStatus);
                    break;
                case "openShift":
                    shiftOpened = true;
                    shiftOpenedAt = new DateTime().withMillisOfSecond(0);
                    shiftNumber++;
                    receiptNumber = 0;
                    answer.add("fiscalParams", fiscalParams(null));
                    break;
                case "closeShift":
                    shiftOpened = false;
                    answer.add("fiscalParams", fiscalParams(null));
                    break;
                case "sell":
                    receiptNumber++;
                    answer.add("fiscalParams", fiscalParams(request.get("total")));
                    break;
                case "reportX":
                case "nonFiscal":
                case "setDateTime":
                case "continuePrint":
                case "ofdExchangeStatus":
                    break;
                default:
                    return error(ERROR_INVALID_REQUEST, "Неподдерживаемый тип задания: " + type);
            }
        }
        params.put(PARAM_JSON_DATA, answer.toString());
        return ok();
    }

    private static JsonObject fiscalParams(JsonElement total) {
        documentNumber++;
        JsonObject fiscalParams = new JsonObject();
        fiscalParams.addProperty("fiscalDocumentNumber", documentNumber);
        fiscalParams.addProperty("fiscalDocumentDateTime", new DateTime().withMillisOfSecond(0).toString());
        fiscalParams.addProperty("fiscalReceiptNumber", receiptNumber);
        fiscalParams.addProperty("shiftNumber", shiftNumber);
        if (total != null) {
            fiscalParams.add("total", total);
        }
        return fiscalParams;
    }

    private int ok() {
        return error(ERROR_NONE, "Ошибок нет");
    }

    private int notConnected() {
        return error(ERROR_NO_CONNECTION, "Соединение не установлено");
    }

    private int error(int code, String description) {
        errorCode = code;
        errorDescription = description;
        return (code == ERROR_NONE) ? 0 : -1;
    }
}
