/*
 * Holds one payment record and converts it to and from a compact binary form written with
 * DataOutputStream in a fixed field order, preceded by a version int. Fields use -1 and null as
 * unset markers. serialize replaces null strings with "" before writing, and deserialize returns
 * null when quantity is still -1 after reading. The static dump helpers format records for the
 * debug log.
 */
package com.norrivik.payment;

import com.norrivik.thirdpartylibs.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PaymentTransaction {

    public String paymentId;
    public String paymentSystem;
    /**
     * -1 marks an unset numeric field; deserialize relies on quantity keeping it to spot an
     * unusable record.
     */
    public long   internalId = -1;
    public int    quantity = -1;
    public long   time = -1;
    public long   processingTime = -1;
    public long   consumeTime = -1;
    public String customData;



    /**
     * Formats epoch milliseconds with the default locale and time zone. The unset value -1 still
     * formats, as one millisecond before the epoch, rather than falling back to the "invalid-"
     * text.
     */
    public static String convertTime(long time) {
        String result;
        try {
            result = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
        } catch (Exception ex) {
            result = "invalid-" + time;
        }
        return result;
    }

    public static PaymentTransaction deserialize(byte[] data) {
        PaymentTransaction retValue = new PaymentTransaction();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dstream = new DataInputStream(bais);
        try {
            // The version is read only to keep the field order aligned with serialize; it is not
            // checked against serialVersionUID.
            int version = dstream.readInt();
            retValue.paymentId = dstream.readUTF();
            retValue.paymentSystem = dstream.readUTF();
            retValue.quantity = dstream.readInt();
            retValue.time = dstream.readLong();
            retValue.processingTime = dstream.readLong();
            retValue.consumeTime = dstream.readLong();
            retValue.internalId = dstream.readLong();
            retValue.customData = dstream.readUTF();
        } catch (IOException ex) {
            com.norrivik.thirdpartylibs.Error.processException(ex);
        } finally {
            try {
                dstream.close();
                bais.close();
            } catch(IOException ex) {

            }
        }
        // After an IOException the fields read so far are kept. null comes back only if reading
        // stopped at or before quantity, or if the stored quantity was itself -1.
        return retValue.quantity == -1 ? null : retValue;
    }

    public static void dump(PaymentTransaction transaction) {
        StringBuilder strBuilder = new StringBuilder(128);
        dump(transaction, strBuilder);
        Log.d("engine", strBuilder.toString());
    }

    /**
     * Appends with no leading or trailing separator, so the list overload runs entries together in
     * one string; quantity is not included.
     */
    public static void dump(PaymentTransaction transaction, StringBuilder strBuilder) {
        strBuilder.append("iId: ").append(transaction.internalId);
        strBuilder.append("   id: ").append(transaction.paymentId);
        strBuilder.append("   sys: ").append(transaction.paymentSystem);
        strBuilder.append("   time: ").append(convertTime(transaction.time));
        strBuilder.append("   pTime: ").append(convertTime(transaction.processingTime));
        strBuilder.append("   cTime: ").append(convertTime(transaction.consumeTime));
        strBuilder.append("   udata: ").append(transaction.customData);
    }

    public static void dump(List<PaymentTransaction> queue) {
        for(PaymentTransaction transaction: queue) {
            dump(transaction);
        }
    }

    public static void dump(List<PaymentTransaction> queue, StringBuilder strBuilder) {
        for(PaymentTransaction transaction: queue) {
            dump(transaction, strBuilder);
        }
    }

    /**
     * Returns the first transaction whose paymentId equals the given id, or null if none does.
     */
    public static PaymentTransaction isInList(List<PaymentTransaction> list, String paymentId) {
        PaymentTransaction retValue = null;
        for(PaymentTransaction trans: list) {
            if (trans.paymentId.equals(paymentId)) {
                retValue = trans;
                break;
            }
        }
        return retValue;
    }

    /**
     * Written as the leading int of every record.
     */
    private static final int serialVersionUID = 1;
    public byte[] serialize() {
        // writeUTF throws on null, so these three fields are set to "" on the object itself.
        if (paymentId == null) {
            paymentId = "";
        }
        if (paymentSystem == null) {
            paymentSystem = "";
        }
        if (customData == null) {
            customData = "";
        }
        // This only sizes the initial buffer, which grows as needed. For paymentId "coins_100" and
        // empty customData it gives 4+4+9+8+8+4+0 = 37, so 69 bytes are reserved, while that
        // record with paymentSystem "inapp" takes 4+11+7+4+32+2 = 60 bytes.
        int estimatedSize = 4 + 4 + paymentId.length() + 8 + 8 + 4+ customData.length();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(32 + estimatedSize);
        DataOutputStream dstream = new DataOutputStream(baos);
        byte[] retData = null;
        try {
            dstream.writeInt(serialVersionUID);
            dstream.writeUTF(paymentId);
            dstream.writeUTF(paymentSystem);
            dstream.writeInt(quantity);
            dstream.writeLong(time);
            dstream.writeLong(processingTime);
            dstream.writeLong(consumeTime);
            dstream.writeLong(internalId);
            dstream.writeUTF(customData);

            retData = baos.toByteArray();
        } catch (IOException ex) {
            com.norrivik.thirdpartylibs.Error.processException(ex);
        } finally {
            try {
                dstream.close();
                baos.close();
            } catch(IOException ex) {

            }
        }
        return retData;
    }
}
