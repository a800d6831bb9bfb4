/*
 * Validates a receipt tag: reads idB, moneda_i, suma_i, moneda_p, suma_p, com and totTva, then
 * splits idB into parts checked against the parent message. The NUI must match the message, the Z
 * report number must equal the message's, the date must be valid and not earlier than the
 * certificate date or the previous receipt, and the receipt number must follow the previous one.
 * The message keeps the previous receipt's date, id and number, so receipts must be checked in
 * document order. aggregation then requires a rate section when totTva is positive.
 */
package pelrorel.v0;

/**
 * clasa pentru validarea obiectului "BonSV"
 * se modifica dupa nevoie
 */
public class BonSV extends DataObjectRoot {

public static final int TAG_COUNT = 1;
	
	public static final int ID_INT_BONSV = 0;
	
	String _idB;
	boolean _idB_ok;
	String _idBon;
	long _idBon_f;
	/**
	 * Compact date from characters 10 to 24 of _idB, compared as text with other dates.
	 */
	String _idDataB;
	
	
	String _moneda_i;
	boolean _moneda_i_ok;
	String _suma_i;
	double _suma_i_f;
	boolean _suma_i_ok;
	
	String _moneda_p;
	boolean _moneda_p_ok;
	String _suma_p;
	double _suma_p_f;
	boolean _suma_p_ok;
	
	String _com;
	double _com_f;
	boolean _com_ok;
	
	String _totTva;
	double _totTva_f;
	boolean _totTva_ok;

	public BonSV(ValidatorImpl validator, DataObjectRoot parent) {
		super(validator, parent, TAG_COUNT);
	}
	
	//Tag intern 0 - BonSV
	public void checkTag(int codTag) {
		
		startValidation(codTag);
		
	    //idB
		_idB=_validator.nextAttribute("idB",32,4,1);
		_idB_ok=_validator._attributeOK;
		
	    //moneda_i
		_moneda_i=_validator.nextAttributeInList(_params._listaMonede, "moneda_i", 3, 4, 1);
		_moneda_i_ok=_validator._attributeOK;
		
		//suma_i
		_suma_i=_validator.nextAttributeDblPattern(0.0, null, 20, 2, "suma_i", 1);
		_suma_i_f=_validator._realValue;
		_suma_i_ok=_validator._attributeOK;
		
		//moneda_p
		_moneda_p=_validator.nextAttributeInList(_params._listaMonede, "moneda_p", 3, 4, 1);
		_moneda_p_ok=_validator._attributeOK;
		
		//suma_p
		_suma_p=_validator.nextAttributeDblPattern(0.0, null, 20, 2, "suma_p", 1);
		_suma_p_f=_validator._realValue;
		_suma_p_ok=_validator._attributeOK;
		
		//com
		_com=_validator.nextAttributeDblPattern(0.0, null, 20, 2, "com", 1);
		_com_f=_validator._realValue;
		_com_ok=_validator._attributeOK;
		
		//totTva
		_totTva=_validator.nextAttributeDblPattern(0.0, null, 20, 2, "totTva", 1);
		_totTva_f=_validator._realValue;
		_totTva_ok=_validator._attributeOK;
		
		// Runs after all attributes are read, so an invalid idB skips only these id checks.
		verificariIdB();
		
		endValidation(codTag);
	}
	
	/**
	 Daca totTva > 0 trebuie sa existe cel putin o sectiune cote
	 */
	public void aggregation(int codTag) {
		
		// Amounts below 0.009 count as zero; when the validator's _cntCote is zero this is error
		// R11 and the id is marked bad.
		if(_totTva_ok && _totTva_f>=0.009 && _validator._cntCote==0){
			_validator.addError(1,"R11", "", _validator.fillParams("Daca totTva (@0@) > 0 trebuie sa existe cel putin o sectiune cote", new Object[]{_totTva}));
			_idB_ok=false;
		}
	}
	
	private void verificariIdB() {
		
		if(!_idB_ok) //nu mai fac verificarile daca idB nu e corect
			return;
		
		//Parsarea identificatorului si validarea acestuia
		if(_idB.length()!=32){
			_validator.addError(1,"R4.1", "", _validator.fillParams("Identificatorul Bonului fiscal trebuie sa aiba structura 'NNNNNNNNNNAAAALLZZHHMMSSRRRRBBBB' (32 caractere): @0@", new Object[]{_idB}));
			_idB_ok=false;
			return;
		}
		
		String nui=_idB.substring(0, 10);
		Msj msj=(Msj)_parent;
		// A mismatch marks the id bad but does not return, so the remaining parts are still
		// checked.
		if(!(nui.equals(msj._nui))){
			_validator.addError(1,"R4.2", "", _validator.fillParams("NUI din identificatorul mesaj (@0@) trebuie sa fie acelasi cu cel din identificatorul bonului fiscal (@1@)", new Object[]{msj._nui,nui}));
			_idB_ok=false;
		}
		
		_idDataB=_idB.substring(10,24);
		String idZB=_idB.substring(24,28);
		long idZB_f=0;
		try{
			// For example "0012" parses to 12; non-digit text throws and becomes error R4.4.
			idZB_f=Long.parseLong(idZB);
			if(idZB_f!=msj._idZ_f){
				_validator.addError(1,"R4.3", "", _validator.fillParams("ID raport Z din identificatorul mesaj (@0@) este diferit de ID raport Z din bonul fiscal (@1@)", new Object[]{msj._idZ,idZB}));
				_idB_ok=false;
			}
		}catch(Throwable ex){
			_validator.addError(1,"R4.4", "", _validator.fillParams("ID raport Z (@0@) din identificatorul bonului fiscal (@1@) este nenumeric", new Object[]{idZB,_idB}));
			_idB_ok=false;
		}
		
		String err=null;
		try{

			// validareDataCompacta returns null for a valid date, otherwise an error text; an
			// exception from it or from the comparison falls into R4.5.
			if((err=Msj.validareDataCompacta(_idDataB))!=null){
				_validator.addError(1,"R4.11", "", _validator.fillParams("Data din identificatorul bonului fiscal (@0@) are componente nenumerice sau eronate (@1@). Contactati distribuitorul.", new Object[]{_idB,err}));
				_idB_ok=false;
			}else{
				// Text comparison orders dates correctly only when both are equal-width digit
				// strings; an earlier date is a warning (last argument 0) counted in
				// _cntAtentionari, not an id failure.
				if(_idDataB.compareTo(_validator._dataCertificatNUI)<0){ //parsarea a fost corecta dar data este anterioara datei din identificatorul NUI
					
					if(_validator.suntPeServer()){
						_validator.addError(1,"R4.10", "", _validator.fillParams("Data din identificatorul bonului fiscal (@0@) este anterioara datei din certificatul de obtinere a NUI (@1@). Contactati distribuitorul sau tehnicianul de service.", new Object[]{_idB,_validator._dataCertificatNUI}),0);
					}else{
						_validator.addError(1,"R4.10", "", _validator.fillParams("Data din identificatorul bonului fiscal (@0@) este anterioara datei primei autorizari: 20180524. Contactati distribuitorul sau tehnicianul de service.", new Object[]{_idB}),0);
					}
					
					
					msj._cntAtentionari++;
				}
			}
		}catch(Throwable ex){ //parsarea a dat eroare
			_validator.addError(1,"R4.5", "", _validator.fillParams("Data din identificatorul bonului fiscal (@0@) are componente nenumerice sau eronate. Contactati distribuitorul.", new Object[]{_idB}));
			_idB_ok=false;
		}
		
		_idBon=_idB.substring(28,32);
		try{
			_idBon_f=Long.parseLong(_idBon);
			
			// Receipt number 1 records its date as the message's first-receipt date.
			if(_idBon_f==1L)
				((Msj)_parent)._dataPrimBon=_idDataB;
			
			// Example with previous number 41: 42 passes, 43 skips one number and is only warning
			// R4.6, while 41, 40 or 45 is error R4.7.
			if(_idBon_f!=msj._nrBonPrecedent+1L){
				
				
				if((_idBon_f-msj._nrBonPrecedent)==2L){
					_validator.addError(1,"R4.6", "", _validator.fillParams("ID Bon din identificatorul bonului fiscal (@0@) trebuie sa fie strict mai mare decat ID-ul bonului precedent (@1@) si fara goluri", new Object[]{_idBon,Long.toString(msj._nrBonPrecedent)}),0);
					msj._cntAtentionari++;
					
				}else{
					_validator.addError(1,"R4.7", "", _validator.fillParams("ID Bon din identificatorul bonului fiscal (@0@) trebuie sa fie strict mai mare decat ID-ul bonului precedent (@1@) si fara goluri", new Object[]{_idBon,Long.toString(msj._nrBonPrecedent)}));
					_idB_ok=false;
				}
				
				
			}
			
			// While the previous number is 0 no earlier receipt is known, so the date order check
			// is skipped.
			if(msj._nrBonPrecedent!=0L){
			
				if(_idDataB.compareTo(msj._dataBonPrecedent)<0){
					
					_validator.addError(1,"R4.8", "", _validator.fillParams("data din identificatorul bonului fiscal (@0@) nu trebuie sa fie anterioara datei din identificatorul bonului precedent (@1@). Sesizati eroarea distribuitorului. In viitor declaratiile cu aceasta eroare nu vor mai fi acceptate.", new Object[]{_idB,msj._idBonPrecedent}),0);
					msj._cntAtentionari++;
					_idB_ok=false;
				}
			}
		}catch(Throwable ex){
			_validator.addError(1,"R4.9", "", _validator.fillParams("ID bon (@0@) din identificatorul bonului fiscal (@1@) este nenumeric", new Object[]{_idBon,_idB}));
			_idB_ok=false;
		}
		
		// These updates run even after failed checks, so the next receipt is compared with this
		// one; if the number did not parse, _idBon_f keeps the value it held before.
		msj._dataBonPrecedent=_idDataB;
		msj._idBonPrecedent=_idB;
		msj._nrBonPrecedent=_idBon_f;
	}

	/**
	 * _idBon, _idBon_f and _idDataB are not reset here.
	 */
	public void initialization() {
		
		_idB=null;
		_idB_ok=false;
		
		_moneda_i=null;
		_moneda_i_ok=false;
		
		_suma_i=null;
		_suma_i_f=0.0;
		_suma_i_ok=false;
		
		_moneda_p=null;
		_moneda_p_ok=false;
		
		_suma_p=null;
		_suma_p_f=0.0;
		_suma_p_ok=false;
		
		_com=null;
		_com_f=0;
		_com_ok=false;
		
		_totTva=null;
		_totTva_f=0;
		_totTva_ok=false;
		
	}

}
