// Stand-in for the device's Android keystore, which Robolectric does not have: a JCA provider
// named "AndroidKeyStore" with a KeyStore that holds secret keys for the life of the process and
// an AES KeyGenerator that takes a KeyGenParameterSpec (read through its getKeystoreAlias() and
// getKeySize()) and stores the new key under that alias. The host part (the start and the tests)
// installs it with install().
package devicekeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
	
	static final ConcurrentHashMap<String, SecretKey> keys = new ConcurrentHashMap<>();
	
	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "Process-local stand-in for the Android keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}
	
	/** Puts a fresh provider in place of any earlier one; the keys start empty. */
	public static void install() {
		Security.removeProvider("AndroidKeyStore");
		keys.clear();
		Security.addProvider(new AndroidKeyStoreProvider());
	}
	
	public static final class Store extends KeyStoreSpi {
		
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return keys.get(alias);
		}
		
		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
			SecretKey key = keys.get(alias);
			return key == null ? null : new KeyStore.SecretKeyEntry(key);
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
			return null;
		}
		
		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			// Keeps the raw bytes from getEncoded(), so a later engineGetKey hands back
			// extractable key material, unlike the Android keystore.
			keys.put(alias, new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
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
		public void engineDeleteEntry(String alias) {
			keys.remove(alias);
		}
		
		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(keys.keySet());
		}
		
		@Override
		public boolean engineContainsAlias(String alias) {
			return keys.containsKey(alias);
		}
		
		@Override
		public int engineSize() {
			return keys.size();
		}
		
		@Override
		public boolean engineIsKeyEntry(String alias) {
			return keys.containsKey(alias);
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
		}
		
		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}
	}
	
	public static final class AesGenerator extends KeyGeneratorSpi {
		
		private String alias;
		private int size = 256;
		private SecureRandom random = new SecureRandom();
		
		@Override
		protected void engineInit(SecureRandom random) {
			this.random = random;
		}
		
		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			try {
				// Only the alias and key size are read; the Android keystore also enforces the
				// spec's purposes, block modes and paddings, which this stub ignores.
				alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
				int requested = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
				if (requested > 0) {
					size = requested;
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("A KeyGenParameterSpec is needed", e);
			}
		}
		
		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			size = keysize;
		}
		
		@Override
		protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[size / 8];
			random.nextBytes(bytes);
			// A plain SecretKeySpec whose getEncoded() gives the raw bytes, whereas an Android
			// keystore key never exposes its material and returns null there.
			SecretKey key = new SecretKeySpec(bytes, "AES");
			if (alias != null) {
				keys.put(alias, key);
			}
			return key;
		}
	}
}
