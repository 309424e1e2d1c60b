// Stand-in for the device's "AndroidKeyStore" JCA provider (secure hardware that Robolectric lacks):
// a KeyStore that answers getKey(alias) and an "AES" KeyGenerator that takes a KeyGenParameterSpec,
// makes a real AES key with the JDK and keeps it under the spec's alias. Keys live in memory for one run.
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
   static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

   public AndroidKeyStoreProvider() {
      super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
      put("KeyStore.AndroidKeyStore", Store.class.getName());
      put("KeyGenerator.AES", AesGenerator.class.getName());
   }

   // Installs the provider as a device has it, replacing one left by an earlier class loader.
   public static void install() {
      Security.removeProvider("AndroidKeyStore");
      Security.addProvider(new AndroidKeyStoreProvider());
   }

   public static final class Store extends KeyStoreSpi {
      @Override
      public Key engineGetKey(String alias, char[] password) {
         return KEYS.get(alias);
      }

      @Override
      public void engineLoad(InputStream stream, char[] password) {
      }

      @Override
      public boolean engineContainsAlias(String alias) {
         return KEYS.containsKey(alias);
      }

      @Override
      public Enumeration<String> engineAliases() {
         return Collections.enumeration(KEYS.keySet());
      }

      @Override
      public int engineSize() {
         return KEYS.size();
      }

      @Override
      public boolean engineIsKeyEntry(String alias) {
         return KEYS.containsKey(alias);
      }

      @Override
      public void engineDeleteEntry(String alias) {
         KEYS.remove(alias);
      }

      @Override
      public Certificate[] engineGetCertificateChain(String alias) {
         return null;
      }

      @Override
      public Certificate engineGetCertificate(String alias) {
         return null;
      }

      @Override
      public Date engineGetCreationDate(String alias) {
         // This stub has no creation date and returns null, unlike Android's keystore, which
         // reports when each entry was created.
         return null;
      }

      @Override
      public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
         throw new UnsupportedOperationException();
      }

      @Override
      public void engineSetCertificateEntry(String alias, Certificate cert) {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean engineIsCertificateEntry(String alias) {
         return false;
      }

      @Override
      public String engineGetCertificateAlias(Certificate cert) {
         return null;
      }

      @Override
      public void engineStore(OutputStream stream, char[] password) {
         throw new UnsupportedOperationException();
      }
   }

   public static final class AesGenerator extends KeyGeneratorSpi {
      private KeyGenParameterSpec spec;

      @Override
      protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
         if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
         }
         this.spec = (KeyGenParameterSpec) params;
      }

      @Override
      protected void engineInit(SecureRandom random) {
         throw new UnsupportedOperationException("KeyGenParameterSpec required");
      }

      @Override
      protected void engineInit(int keySize, SecureRandom random) {
         throw new UnsupportedOperationException("KeyGenParameterSpec required");
      }

      @Override
      protected SecretKey engineGenerateKey() {
         try {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
            // The stub makes an ordinary JDK key, which exposes its bytes and can be used for any
            // purpose and mode; Android keystore keys give null from getEncoded and may only be
            // used for the purposes and block modes set in the spec.
            generator.init(spec.getKeySize());
            SecretKey key = generator.generateKey();
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
         } catch (Exception e) {
            throw new IllegalStateException(e);
         }
      }
   }
}
