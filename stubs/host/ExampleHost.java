package host;

import java.sql.Connection;

import dec.DECValidatorRoot;
import dec.Info;
import dec.Params;
import pelrorel.Validator;
import validator.DECConnection;

/**
 * Example host, a stand-in for the program that loads the validator: validates the a4201 file named
 * first, with name=value arguments as the document's parameters (decId= sets its id) and
 * --extract for extract-values mode. With the setting conA4200 (a JDBC URL) it runs on the server
 * and hands the validator that primary connection.
 * Exit status: 0 without blocking errors, 1 with, 2 when it cannot start.
 */
public class ExampleHost {

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("folosire: ExampleHost fisier.xml [--extract] [nume=valoare ...]");
			System.exit(2);
		}
		Validator validator = new Validator();
		System.out.println(validator.getName() + " " + validator.getVersion());

		Info info = new Info();
		info.setValueP("xmlFileName", args[0]);
		int extractValuesFlag = 0;
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (args[i].equals("--extract")) {
				extractValuesFlag = 1;
			} else if (args[i].startsWith("decId=")) {
				info._decId = Long.parseLong(args[i].substring(eq + 1));
			} else if (eq > 0) {
				info.setValueP(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}

		Connection connection = null;
		if (Params.getProperty("conA4200", null) != null) {
			connection = DECConnection.getConnection("conA4200");
			if (connection == null) {
				System.err.println(DECConnection.getEroareConectare());
				System.exit(2);
			}
		} else if (info.getValueP("dataCertificatNUI") == null) {
			// on the client, the date of the first authorisation that the rules' messages name
			info.setValueP("dataCertificatNUI", "20180524000000");
		}

		DECValidatorRoot result = validator.validate(info, extractValuesFlag, connection);
		result._errors.forEach(error -> System.out.println("eroare " + error));
		result._warnings.forEach(warning -> System.out.println("atentionare " + warning));
		System.out.println("erori: " + result._errors.size() + ", atentionari: " + result._warnings.size());
		for (String name : new String[] { "idMsj", "idZ", "cntAtentionari", "dateBonuri" }) {
			System.out.println(name + "=" + info.getValue(name));
		}
		System.out.println("an=" + info._an + " luna=" + info._luna + " perioada=" + info._perioada + " cif=" + info._cif);
		if (connection != null) {
			System.out.println("ignoraZ=" + info.getValueP("ignoraZ"));
		}
		System.exit(result._errors.isEmpty() ? 0 : 1);
	}
}
