package de.brilaro.cewe.applib.core.analytics;

import android.content.Context;

import com.adjust.sdk.AdjustConfig;

import de.brilaro.cewe.applib.core.utils.SimpleCrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Encrypts five long values into a token and applies a decrypted token to an {@link AdjustConfig} via reflection.
 */
public class AdjustTimestampGenerator {

    /**
     *
     * @param context
     * @param adjustConfig
     * @param key used to decrypt timestamp
     * @param timestamp encrypted timestamp token
     * @param homeDevType parts of the name of the setter invoked on adjustConfig
     */
    public static void setTimestamp(Context context, AdjustConfig adjustConfig, byte[] key, String timestamp, String[] homeDevType){
        // A null or empty token leaves adjustConfig unchanged.
        if(timestamp!= null && !timestamp.isEmpty()){
            byte[] data = SimpleCrypt.decryptString64(SimpleCrypt.makeKey(key),timestamp);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // The setter is looked up by the name "set" + homeDevType[0] + "Sec" +
                // homeDevType[1] and must take five longs, so homeDevType needs at least two
                // entries.
                Method m = AdjustConfig.class.getDeclaredMethod("set"+homeDevType[0]+"Sec"+homeDevType[1],long.class,long.class,long.class,long.class,long.class);
                // Reads the five longs in the order generateTimestamp wrote them, which needs 40
                // bytes of decrypted data.
                m.invoke(adjustConfig,dis.readLong(),dis.readLong(),dis.readLong(),dis.readLong(),dis.readLong());

            } catch (Exception e){
                // A missing method, short data or failed invocation is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Encrypts the timestamp with given key.
     * @param key used to encrypt timestamp
     * @param first timestamp
     * @param second timestamp
     * @param third timestamp
     * @param fourth timestamp
     * @param fifth timestamp
     * @return encrypted timestamp
     * @throws IOException
     */
    public static String generateTimestamp(byte[] key, long first, long second, long third, long fourth, long fifth) throws IOException{

            ByteArrayOutputStream baos = new de.brilaro.core.io.ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Each long is written big-endian as 8 bytes, so the plaintext is always 5 × 8 = 40
            // bytes before encryption.
            dos.writeLong(first);
            dos.writeLong(second);
            dos.writeLong(third);
            dos.writeLong(fourth);
            dos.writeLong(fifth);
            return SimpleCrypt.encryptString64(SimpleCrypt.makeKey(key),baos.toByteArray());
    }

}
