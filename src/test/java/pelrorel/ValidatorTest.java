/*
 * Runs documents in client mode (no connection) through one static Validator shared by all tests,
 * as the host does. Each test changes the example file with string replacements and compares the
 * resulting error and warning codes, or checks that a code is present. The values handed back in
 * Info are checked for the clean example, for extract mode and for a document that follows another
 * one.
 */
package pelrorel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dec.DECValidatorRoot;
import dec.Info;

/**
 * The client: documents run through one Validator, as the host runs them.
 */
class ValidatorTest {

	/**
	 * These strings appear verbatim in the example. IDM is the nui given in run, then the
	 * date-time 20190115103000 and the Z number 0042, as exampleValidatesClean reads them back.
	 * The tests replace single parts of these ids to trigger one rule at a time.
	 */
	static final String IDM = "2000000123201901151030000042";
	static final String IDB2 = "20000001232019011511300000420002";
	static final String IDR = "2000000123201901152300000042";

	/**
	 * Static, so every test and run reuses one instance, and state left by one document must not
	 * reach the next.
	 */
	static final Validator VALIDATOR = new Validator();

	@TempDir
	Path dir;

	/**
	 * A relative path, so the tests must run with the project directory as the working directory.
	 */
	static String example() throws Exception {
		return Files.readString(Path.of("a4201-example.xml"));
	}

	Info info;

	/**
	 * Each extra param is split at its first '=', so a value may itself contain '='.
	 */
	DECValidatorRoot run(String xml, int extractValuesFlag, String... params) throws Exception {
		Path file = Files.writeString(dir.resolve("a4201.xml"), xml);
		info = new Info();
		info.setValueP("xmlFileName", file.toString());
		info.setValueP("nui", "2000000123");
		info.setValueP("minZ", "1");
		info.setValueP("maxZ", "100");
		info.setValueP("dataCertificatNUI", "20180524000000");
		for (String param : params) {
			info.setValueP(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		// A null connection keeps the validator in client mode, so nothing is stored.
		return VALIDATOR.validate(info, extractValuesFlag, null);
	}

	/**
	 * The codes of the errors, then "warning " and the codes of the warnings.
	 */
	List<String> codes(String xml, String... params) throws Exception {
		DECValidatorRoot result = run(xml, 0, params);
		List<String> codes = new ArrayList<>();
		// Each entry is "code: text", so the text before the first ':' is the code; error codes
		// come first, then warning codes.
		result._errors.forEach(error -> codes.add(error.substring(0, error.indexOf(':'))));
		result._warnings.forEach(warning -> codes.add("warning " + warning.substring(0, warning.indexOf(':'))));
		return codes;
	}

	/**
	 * Checks only that the code is present; other codes may fire as well.
	 */
	void assertFires(String code, String xml, String... params) throws Exception {
		List<String> codes = codes(xml, params);
		assertTrue(codes.contains(code), code + " not in " + codes);
	}

	@Test
	void exampleValidatesClean() throws Exception {
		DECValidatorRoot result = run(example(), 0);
		assertEquals(List.of(), result._errors);
		assertEquals(List.of(), result._warnings);
		assertEquals(IDM, info.getValue("idMsj"));
		assertEquals("0042", info.getValue("idZ"));
		assertEquals("0", info.getValue("cntAtentionari"));
		assertEquals("0042|20190115103000|2|900.00|0|20190115104500|20190115230000", info.getValue("dateBonuri"));
		assertEquals("2019 01 01 12345678", info._an + " " + info._luna + " " + info._perioada + " " + info._cif);
		// With no errors or warnings, the base run writes this file only when the validator asked
		// to keep it.
		assertTrue(Files.exists(dir.resolve("a4201.xml.err.txt")));
	}

	@Test
	void extractModeStopsAfterMsj() throws Exception {
		// nrB=3 would fire R19 in full mode, but flag 1 stops after msj, so there is no error and
		// neither _cif nor dateBonuri is set.
		DECValidatorRoot result = run(example().replace("nrB=\"2\"", "nrB=\"3\""), 1);
		assertEquals(List.of(), result._errors);
		assertEquals("2019 01 01", info._an + " " + info._luna + " " + info._perioada);
		assertEquals(null, info._cif);
		assertEquals(null, info.getValue("dateBonuri"));
	}

	@Test
	void structureAndAttributeErrors() throws Exception {
		// A quota placed before av breaks the order of tags; that error ends the document, so XML
		// is the only code.
		assertEquals(List.of("XML"), codes(example().replace("<av ", "<cote cota_com=\"19\" tva=\"0.86\"/><av ")));
		// Three decimals fail the decimal pattern and give only ATR.
		assertEquals(List.of("ATR"), codes(example().replaceFirst("suma_i=\"100.00\"", "suma_i=\"100.001\"")));
	}

	@Test
	void idMRules() throws Exception {
		String ex = example();
		assertFires("R2.1", ex.replace(IDM, IDM.substring(1)));
		// the rules that compare with idM's parts report the mismatch, and the rest is checked
		assertEquals(List.of("R2.1", "R4.2", "R4.3", "R4.2", "R4.3", "R17.2", "R17.3", "R18"),
				codes(ex.replace(IDM, "").replace("nrA=\"1\"", "nrA=\"2\"")));
		assertFires("R2.2", ex, "nui=2000000999");
		// The Z number 42 is above maxZ 41.
		assertFires("R2.3", ex, "maxZ=41");
		assertFires("R2.4", ex.replace(IDM, IDM.replace("0042", "00A2")));
		List<String> codes = codes(ex.replace(IDM, IDM.replace("2019", "2017")));
		// One change fires two errors and a warning; containsAll allows other codes too.
		assertTrue(codes.containsAll(List.of("R2.5", "R2.9", "warning R2.12")), codes.toString());
		assertFires("R2.7", ex.replace(IDM, IDM.replace("201901", "201913")));
		assertFires("R2.11", ex.replace(IDM, IDM.replace("20190115", "20190145")));
	}

	@Test
	void idBNumberingAndDates() throws Exception {
		String ex = example();
		assertFires("R4.1", ex.replace(IDB2, IDB2.substring(1)));
		assertFires("R4.2", ex.replace(IDB2, "2000000999" + IDB2.substring(10)));
		// The receipt's Z number 0043 no longer matches the 0042 of the message.
		assertFires("R4.3", ex.replace(IDB2, IDB2.replace("00420002", "00430002")));
		assertFires("R4.4", ex.replace(IDB2, IDB2.replace("00420002", "00A20002")));
		// 0003 following 0001 skips a number and only warns, while a repeated 0001 below is an
		// error.
		assertFires("warning R4.6", ex.replace(IDB2, IDB2.replace("00420002", "00420003")));
		assertFires("R4.7", ex.replace(IDB2, IDB2.replace("00420002", "00420001")));
		// Moves the second receipt's time from 11:30:00 to 10:00:00.
		assertFires("warning R4.8", ex.replace(IDB2, IDB2.replace("113000", "100000")));
		assertFires("R4.9", ex.replace(IDB2, IDB2.replace("00420002", "004200X2")));
		assertFires("warning R4.10", ex.replace(IDB2, IDB2.replace("20190115", "20180115")));
		assertFires("R4.11", ex.replace(IDB2, IDB2.replace("20190115", "20190135")));
	}

	@Test
	void receiptQuotas() throws Exception {
		assertEquals(List.of("R11"), codes(example().replace("<cote cota_com=\"19\" tva=\"0.86\"/>", "")));
		// 7 is not among the quotas 0, 5, 9 and 19 of ParametersImpl, so only a warning fires.
		assertFires("warning R12.1", example().replace("cota_com=\"19\" tva=\"0.86\"", "cota_com=\"7\" tva=\"0.86\""));
	}

	@Test
	void idRRules() throws Exception {
		String ex = example();
		assertFires("R17.1", ex.replace(IDR, IDR.substring(1)));
		assertFires("R17.2", ex.replace(IDR, "2000000999" + IDR.substring(10)));
		assertFires("R17.3", ex.replace(IDR, IDR.replace("0042", "0043")));
		assertFires("R17.4", ex.replace(IDR, IDR.replace("0042", "00A2")));
		assertFires("warning R17.5", ex.replace(IDR, IDR.replace("230000", "110000")));
		assertFires("R17.6", ex.replace(IDR, IDR.replace("230000", "2300X0")));
		assertFires("R17.7", ex.replace(IDR, IDR.replace("20190115", "20190145")));
		assertFires("warning R17.9", ex.replace(IDR, IDR.replace("2019", "2017")));
	}

	@Test
	void sectionCounts() throws Exception {
		assertEquals(List.of("R18"), codes(example().replace("nrA=\"1\"", "nrA=\"2\"")));
		assertEquals(List.of("R19"), codes(example().replace("nrB=\"2\"", "nrB=\"3\"")));
	}

	@Test
	void reportQuotasDatesAndPayments() throws Exception {
		String ex = example();
		assertEquals(List.of("R37"), codes(ex.replace(" cota_act=\"19\"", "")));
		// replaceFirst changes only the first cota_act.
		assertEquals(List.of("R38"), codes(ex.replaceFirst("cota_act=\"19\"", "cota_act=\"5\"")));
		assertEquals(List.of("R40"), codes(ex.replace("<av data=\"15.01.2019", "<av data=\"15.13.2019")));
		// The missing required attribute gives ATR, and the missing date then also fires R40.
		assertEquals(List.of("ATR", "R40"), codes(ex.replace("<av data=\"15.01.2019 12:00:00\"", "<av")));
		// Adds a second pl before the existing one.
		assertEquals(List.of("R42"), codes(ex.replace("<pl ", "<pl tipP=\"1\" valPl=\"1.00\" monPl=\"RON\"/><pl ")));
	}

	@Test
	void events() throws Exception {
		String ex = example();
		assertEquals(List.of("warning R52"), codes(ex.replace("dataI=\"15", "dataI=\"32")));
		assertEquals(List.of("warning R53.1"), codes(ex.replace("dataF=\"15.01.2019 08", "dataF=\"15.01.2019 25")));
		assertEquals(List.of("warning R53.2"), codes(ex.replace("dataF=\"15.01.2019 08:10", "dataF=\"15.01.2019 07:10")));
		assertEquals(List.of("warning R51.3"), codes(ex.replace("dataF=\"15.01.2019", "dataF=\"16.01.2019")));
		// All the event rules only warn; the missing dataI gives ATR as well.
		assertEquals(List.of("ATR", "warning R52"), codes(ex.replace(" dataI=\"15.01.2019 08:00:00\"", "")));
	}

	@Test
	void nextDocumentKeepsNoIdRDateOfThePreviousOne() throws Exception {
		// The first, valid document gives the shared validator an idR date for the following
		// document to find.
		run(example(), 0);
		String xml = example().replace(IDR, IDR.substring(1)).replace("dataF=\"15.01.2019", "dataF=\"16.01.2019");
		// Only R17.1 fires: the next-day dataF does not fire R51.3, because no idR date from the
		// previous document is reused and the last field of dateBonuri is null.
		assertEquals(List.of("R17.1"), codes(xml));
		assertTrue(info.getValue("dateBonuri").endsWith("|null"), info.getValue("dateBonuri"));
	}
}
