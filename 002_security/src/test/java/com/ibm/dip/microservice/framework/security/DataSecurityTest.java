/*
 * Tests the data security service by writing a small JSON security config into a temporary folder,
 * starting a Spring context that scans the security package with that config and an enabled flag,
 * and running one job against the IDataSecurity bean. Cases cover AES and DESede block ciphers,
 * JWE output, field-level encryption of an object in place, key files made on first use and read
 * in a later run, and the failures for disabled encryption, an unknown implementation and an
 * unreadable config.
 */
package com.ibm.dip.microservice.framework.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ibm.dip.microservice.framework.security.config.SecurityConfig;
import com.ibm.dip.microservice.framework.security.exception.EncryptionException;
import com.ibm.dip.microservice.framework.security.service.IDataSecurity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Each job of IDataSecurity, in a Spring context that scans the security package as a consuming service does.
 */
class DataSecurityTest {

	@Configuration
	@ComponentScan("com.ibm.dip.microservice.framework.security")
	static class Service {
	}

	/**
	 * The field-level config names this class by its binary name, as returned by getName.
	 */
	static class Customer {
		String name;
		String cardNumber;
	}

	/**
	 * Lets a case body throw checked exceptions, which the context runner's own callback type does
	 * not allow.
	 */
	interface SecurityJob {
		void run(IDataSecurity security) throws Exception;
	}

	/**
	 * Longer than one block for both AES and DESede, so padding across several blocks is covered.
	 */
	private static final String LONG_TEXT = "hello world, this is longer than one chunk";

	@TempDir
	Path dir;

	@ParameterizedTest
	@CsvSource({ "AES, 16", "DESede, 8" })
	void encryptsAndDecryptsWholeDataWithBlockCipher(String impltype, int blockSize) throws Exception {
		run(config(impltype), true, security -> {
			Object encrypted = security.encrypt("abc");
			// Three bytes of plain text pad to a single block, so the decoded output is one block:
			// 16 bytes for AES, 8 for DESede.
			assertThat(Base64.decodeBase64(encrypted.toString())).hasSize(blockSize);
			for (String plain : new String[] { "abc", "", LONG_TEXT }) {
				Object cipherText = security.encrypt(plain);
				assertThat(cipherText).isNotEqualTo(plain);
				assertThat(security.decrypt(cipherText)).isEqualTo(plain);
			}
		});
	}

	@Test
	void encryptsAndDecryptsWholeDataAsJwe() throws Exception {
		run(config("AES_JWE"), true, security -> {
			String encrypted = security.encrypt("abc").toString();
			// A compact JWE has five dot-separated parts; the first is the Base64 header, which
			// must name AES-128 key wrap and AES-128-CBC with HMAC-SHA-256.
			String header = new String(Base64.decodeBase64(encrypted.split("\\.")[0]));
			assertThat(encrypted.split("\\.")).hasSize(5);
			assertThat(header).contains("\"alg\":\"A128KW\"", "\"enc\":\"A128CBC-HS256\"");
			assertThat(security.decrypt(encrypted)).isEqualTo("abc");
		});
	}

	@Test
	void encryptsOnlyTheListedFieldsInPlace() throws Exception {
		String json = "{\"encryption\": {\"impltype\": \"AES\", \"encryptpaths\": [{\"name\": \""
				+ Customer.class.getName() + "\", \"fields\": [\"cardNumber\"]}]}}";
		run(write(json), true, security -> {
			Customer customer = new Customer();
			customer.name = "Ann";
			customer.cardNumber = "4111111111111111";
			// encrypt must return the very object it was given, changing only the listed
			// cardNumber field, and decrypt must restore that field in place.
			assertThat(security.encrypt(customer)).isSameAs(customer);
			assertThat(customer.name).isEqualTo("Ann");
			assertThat(customer.cardNumber).isNotEqualTo("4111111111111111");
			security.decrypt(customer);
			assertThat(customer.cardNumber).isEqualTo("4111111111111111");
			assertThat(customer.name).isEqualTo("Ann");
		});
	}

	@ParameterizedTest
	@CsvSource({ "AES, src/main/resources/aesSymKey.key, aeskeylength, 16",
			"DESede, src/main/resources/desSymKey.key, deskeylength, 24" })
	void makesTheKeyOnFirstUseAndReadsItInTheNextRun(String impltype, String keyFile, String lengthKey, int keyLength)
			throws Exception {
		File file = new File(keyFile);
		// Deleting the key file first forces the first run to make a key; the second run, in a new
		// context, must read the same key back or decrypting the first ciphertext fails.
		file.delete();
		String secConfig = config(impltype);
		Object[] encrypted = new Object[1];
		run(secConfig, true, security -> encrypted[0] = security.encrypt("abc"));
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// The file holds a serialized SecretKeySpec: 16 bytes for AES, 24 for DESede.
			assertThat(((SecretKeySpec) in.readObject()).getEncoded()).hasSize(keyLength);
		}
		run(secConfig, true, security -> assertThat(security.decrypt(encrypted[0])).isEqualTo("abc"));
		new ApplicationContextRunner().withUserConfiguration(Service.class).run(context -> assertThat(
				context.getBean(SecurityConfig.class).getConfig(lengthKey)).isEqualTo(keyLength));
	}

	@Test
	void makesTheKeyFolderWhereItIsMissing() throws Exception {
		// The resources folder does not exist in the temporary dir, so the generator must create
		// it, and a second generator must read back the same key instead of making a new one.
		String keyFile = dir.resolve("resources/aesSymKey.key").toString();
		SecretKeySpec key = new SymmetricKeyGenerator(keyFile, "AES", 16).getSymmetricKey();
		assertThat(new SymmetricKeyGenerator(keyFile, "AES", 16).getSymmetricKey()).isEqualTo(key);
	}

	@Test
	void refusesWhenEncryptionIsOff() throws Exception {
		run(config("AES"), false, security -> assertThatThrownBy(() -> security.encrypt("abc"))
				.isInstanceOf(EncryptionException.class)
				.hasRootCauseMessage("Encryption is not enabled for this application !"));
	}

	@Test
	void refusesAnUnknownImplementation() throws Exception {
		// RSA is not a supported implementation and must fail with SecurityException rather than
		// EncryptionException.
		run(config("RSA"), true, security -> assertThatThrownBy(() -> security.encrypt("abc"))
				.isInstanceOf(SecurityException.class));
	}

	@Test
	void stopsAtStartWithoutAReadableConfig() {
		// With no file at the config path, the context itself must fail to start.
		new ApplicationContextRunner().withUserConfiguration(Service.class)
				.withPropertyValues("security.encryption.enabled=true",
						"security.encryption.secconfig=" + dir.resolve("missing.json"))
				.run(context -> assertThat(context.getStartupFailure())
						.hasRootCauseInstanceOf(FileNotFoundException.class)
						.hasStackTraceContaining("Error while reading secConfig json file"));
	}

	private String config(String impltype) throws Exception {
		return write("{\"encryption\": {\"impltype\": \"" + impltype + "\"}}");
	}

	private String write(String json) throws Exception {
		Path file = Files.createTempFile(dir, "secureConfig", ".json");
		Files.writeString(file, json);
		return file.toString();
	}

	/**
	 * Each run builds a new context, so only key files carry over between runs; hasNotFailed
	 * reports a startup failure plainly before the bean is fetched.
	 */
	private void run(String secConfig, boolean enabled, SecurityJob job) {
		new ApplicationContextRunner().withUserConfiguration(Service.class)
				.withPropertyValues("security.encryption.enabled=" + enabled, "security.encryption.secconfig=" + secConfig)
				.run(context -> {
					assertThat(context).hasNotFailed();
					job.run(context.getBean(IDataSecurity.class));
				});
	}
}
