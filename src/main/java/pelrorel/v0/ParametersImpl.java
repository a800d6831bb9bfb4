/*
 * Fills the inherited parameter arrays that the v0 rules check values against: the allowed
 * currency codes, the sorted list of VAT quotas and the allowed values of _tipAct, _tipuriPlata
 * and _tipEveniment. The base validator creates this class by reflection from the package
 * v<implIndex>, so it needs no other setup.
 */
package pelrorel.v0;

import pelrorel.Parameters;

/**
 * valorile parametrilor pentru aceasta versiune
 * se modifica conform specificatiilor
 */
public class ParametersImpl extends Parameters {

	/**
	 * Must stay public and take no arguments: the base loads it with
	 * Class.forName(...).getConstructor().newInstance().
	 */
	public ParametersImpl() {
		// codurile ISO 4217 ale monedelor in circulatie
		_listaMonede = new String[] {
			"AED", "AFN", "ALL", "AMD", "AOA", "ARS", "AUD", "AWG", "AZN", "BAM", "BBD", "BDT", "BGN",
			"BHD", "BIF", "BMD", "BND", "BOB", "BRL", "BSD", "BTN", "BWP", "BYN", "BZD", "CAD", "CDF",
			"CHF", "CLP", "CNY", "COP", "CRC", "CUP", "CVE", "CZK", "DJF", "DKK", "DOP", "DZD", "EGP",
			"ERN", "ETB", "EUR", "FJD", "FKP", "GBP", "GEL", "GHS", "GIP", "GMD", "GNF", "GTQ", "GYD",
			"HKD", "HNL", "HTG", "HUF", "IDR", "ILS", "INR", "IQD", "IRR", "ISK", "JMD", "JOD", "JPY",
			"KES", "KGS", "KHR", "KMF", "KPW", "KRW", "KWD", "KYD", "KZT", "LAK", "LBP", "LKR", "LRD",
			"LSL", "LYD", "MAD", "MDL", "MGA", "MKD", "MMK", "MNT", "MOP", "MRU", "MUR", "MVR", "MWK",
			"MXN", "MYR", "MZN", "NAD", "NGN", "NIO", "NOK", "NPR", "NZD", "OMR", "PAB", "PEN", "PGK",
			"PHP", "PKR", "PLN", "PYG", "QAR", "RON", "RSD", "RUB", "RWF", "SAR", "SBD", "SCR", "SDG",
			"SEK", "SGD", "SHP", "SLE", "SOS", "SRD", "SSP", "STN", "SVC", "SYP", "SZL", "THB", "TJS",
			"TMT", "TND", "TOP", "TRY", "TTD", "TWD", "TZS", "UAH", "UGX", "USD", "UYU", "UZS", "VES",
			"VND", "VUV", "WST", "XAF", "XCD", "XCG", "XOF", "XPF", "YER", "ZAR", "ZMW", "ZWG"
		};
		// sortata crescator (Cote cauta cu Arrays.binarySearch)
		_listaCote = new Long[] { 0L, 5L, 9L, 19L };
		// Long elements, not Integer: Long.equals never matches an Integer, so a check of a boxed
		// long value against these arrays needs this type.
		_tipAct = new Long[] { 1L, 2L };
		_tipuriPlata = new Long[] { 1L, 2L };
		_tipEveniment = new Long[] { 1L, 2L, 3L };
	}
}
