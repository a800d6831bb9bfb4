/*
 * Runs the validator in server mode against the database named by the conA4200 and conAmefBonuri
 * system properties, and reads back what it stored. Each test starts from truncated tables and
 * compares the rows as one flat string built by rows and stored. The tests cover row-by-row and
 * batch storing, ignoraZ set to D, a report loaded twice, and a secondary database that cannot be
 * reached. Within a test, the runs share one Validator, so its database access and connection
 * carry over from one document to the next.
 */
package pelrorel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dec.DECValidatorRoot;
import dec.Info;
import validator.DECConnection;

/**
 * The server: the Z report stored in the database that the settings conA4200 and conAmefBonuri
 * name (the schema of src/main/sql loaded); skipped without them.
 */
class ServerTest {

	/**
	 * Read once when the class loads; when it is null, every test is skipped by the assumption in
	 * clean.
	 */
	static final String URL = System.getProperty("conA4200");

	@TempDir
	Path dir;

	Connection db;
	Info info;
	/**
	 * JUnit creates a new test instance for each test, so each test gets a new Validator, but a
	 * test's repeated runs share it.
	 */
	final Validator validator = new Validator();

	@BeforeEach
	void clean() throws Exception {
		// A failed assumption marks the test as skipped and leaves db null, which settings checks
		// for.
		Assumptions.assumeTrue(URL != null && System.getProperty("conAmefBonuri") != null, "conA4200 / conAmefBonuri not set");
		db = DriverManager.getConnection(URL);
		// Empties every table the validator writes, plus the trace, so that row counts and the
		// rows in EXAMPLE_ROWS come only from this test.
		db.createStatement().execute("truncate a4201_msj, a4201_bonsv, a4201_cote_bon, a4201_act, a4201_av, a4201_pl, a4201_ev, a4200_trace");
	}

	@AfterEach
	void settings() throws Exception {
		// System properties live for the whole JVM, so they are cleared here to keep the batch and
		// trace settings out of later tests.
		System.clearProperty("batchInsert");
		System.clearProperty("A4200Trace");
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Builds a new Info for every run, so no parameters or values from an earlier document carry
	 * over. The expected rows show 7, the a4200DecId given here, in the secventa column of
	 * a4201_msj.
	 */
	DECValidatorRoot run(String xml, String ignoraZ) throws Exception {
		Path file = Files.writeString(dir.resolve("a4201.xml"), xml);
		info = new Info();
		info._decId = 5;
		info.setValueP("xmlFileName", file.toString());
		info.setValueP("nui", "2000000123");
		info.setValueP("minZ", "1");
		info.setValueP("maxZ", "100");
		info.setValueP("dataCertificatNUI", "20180524000000");
		info.setValueP("a4200DecId", "7");
		info.setValueP("ignoraZ", ignoraZ);
		return validator.validate(info, 0, DECConnection.getConnection("conA4200"));
	}

	/**
	 * Joins each row's columns with spaces and ends each row with ';'. A query with no rows gives
	 * "", and a SQL null is appended as "null".
	 */
	String rows(String query) throws Exception {
		ResultSet rs = db.createStatement().executeQuery(query);
		StringBuilder rows = new StringBuilder();
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				rows.append(i == 1 ? "" : " ").append(rs.getString(i));
			}
			rows.append(";");
		}
		return rows.toString();
	}

	/**
	 * Receipts and quotas are ordered so that the comparison is deterministic. The last query
	 * gives only the row count of the join of the four tables on id_msj, which is 2 for the
	 * example.
	 */
	String stored() throws Exception {
		return rows("select secventa, nui, id_z, id_data_z, nr_a, nr_b, tot_b, tot_c, nr_b_me from a4201_msj")
				+ rows("select secventa, nr_bon, moneda_i, suma_i, suma_p, tottva, data_bon from a4201_bonsv order by nr_bon")
				+ rows("select secventa, id_bon, cota_com, tva from a4201_cote_bon order by id_bon")
				+ rows("select count(*) from a4201_act a join a4201_av v using (id_msj) join a4201_pl p using (id_msj) join a4201_ev e using (id_msj)");
	}

	static final String EXAMPLE_ROWS = "7 2000000123 0042 20190115230000 1 2 900.00 9.50 0;"
			+ "7 1 EUR 100.00 470.00 0.95 2019-01-15;7 2 USD 100.00 430.00 0.86 2019-01-15;"
			+ "7 1 19 0.95;7 2 19 0.86;2;";

	@Test
	void exampleStoredRowByRow() throws Exception {
		DECValidatorRoot result = run(ValidatorTest.example(), "N");
		assertEquals(List.of(), result._errors);
		assertEquals("N", info.getValueP("ignoraZ"));
		assertEquals(EXAMPLE_ROWS, stored());
	}

	@Test
	void batchStoresTheSameRowsAndFlushesMidDocument() throws Exception {
		System.setProperty("batchInsert", "D");
		System.setProperty("A4200Trace", "D");
		run(ValidatorTest.example(), "N");
		assertEquals(EXAMPLE_ROWS, stored());

		// Only the tables read below and the trace are emptied before the second document.
		db.createStatement().execute("truncate a4201_msj, a4201_bonsv, a4201_cote_bon, a4200_trace");
		StringBuilder receipts = new StringBuilder();
		// Builds 25 receipts numbered 0001 to 0025 through %04d, each with four quota rows, so 100
		// quota rows in all.
		for (int i = 1; i <= 25; i++) {
			receipts.append(String.format("<bonSV idB=\"2000000123201901151045000042%04d\" moneda_i=\"EUR\" suma_i=\"1.00\""
					+ " moneda_p=\"RON\" suma_p=\"4.70\" com=\"0.10\" totTva=\"0.04\">", i));
			for (String cota : new String[] { "0", "5", "9", "19" }) {
				receipts.append("<cote cota_com=\"" + cota + "\" tva=\"0.01\"/>");
			}
			receipts.append("</bonSV>");
		}
		// (?s) lets . match line breaks, and the greedy .* spans from the first <bonSV to the last
		// </bonSV>, so all of the example's receipts are replaced.
		run(ValidatorTest.example().replaceAll("(?s)<bonSV.*</bonSV>", receipts.toString()), "N");
		assertEquals("25;", rows("select count(distinct nr_bon) from a4201_bonsv"));
		assertEquals("25 100;", rows("select count(distinct id_bon), count(*) from a4201_cote_bon"));
		// Expects exactly one trace row for the quota batch, under secventa 5, the _decId set in
		// run.
		assertEquals("5 1;", rows("select secventa, count(*) from a4200_trace where operatie = 'extern=executeCoteBatch' group by secventa"));
	}

	@Test
	void ignoraZDStoresNothing() throws Exception {
		run(ValidatorTest.example(), "D");
		assertEquals("D", info.getValueP("ignoraZ"));
		// Both counts are 0, so the output is "0;0;".
		assertEquals("0;0;", rows("select count(*) from a4201_msj") + rows("select count(*) from a4201_bonsv"));
	}

	@Test
	void sameReportLoadedTwiceIsStoredOnce() throws Exception {
		run(ValidatorTest.example(), "N");
		DECValidatorRoot result = run(ValidatorTest.example(), "N");
		assertEquals(List.of(), result._errors);
		// The validator wrote D back into the ignoraZ parameter because the report was already
		// stored, and the rows from the first run are left unchanged.
		assertEquals("D", info.getValueP("ignoraZ"));
		assertEquals(EXAMPLE_ROWS, stored());
	}

	@Test
	void unreachableSecondaryDatabaseIsOneErrorAndTheNextDocumentIsStored() throws Exception {
		String secondary = System.getProperty("conAmefBonuri");
		// Replaces the last path segment and keeps any query string; for example //host/db?a=1
		// becomes //host/nu_exista?a=1.
		System.setProperty("conAmefBonuri", secondary.replaceFirst("/[^/?]+(\\?|$)", "/nu_exista$1"));
		DECValidatorRoot result;
		try {
			result = run(ValidatorTest.example(), "N");
		} finally {
			// Restored in finally so that the next run, and later tests, use the real URL even if
			// run throws.
			System.setProperty("conAmefBonuri", secondary);
		}
		assertEquals(1, result._errors.size(), result._errors.toString());
		assertTrue(result._errors.get(0).startsWith("BD: conectare la BD secundara"), result._errors.toString());
		// The Z number is still extracted, so validation went on after the database error.
		assertEquals("0042", info.getValue("idZ"));
		// The same validator stores the next document because the base run sets _writeDB again
		// from the connection state for each document.
		assertEquals(List.of(), run(ValidatorTest.example(), "N")._errors);
		assertEquals(EXAMPLE_ROWS, stored());
	}
}
