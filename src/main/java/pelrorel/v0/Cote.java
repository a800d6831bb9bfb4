package pelrorel.v0;

import java.util.Arrays;

/**
 * clasa pentru validarea obiectului "cote"
 * se modifica dupa nevoie
 */
public class Cote extends DataObjectRoot {
	
public static final int TAG_COUNT = 1;
	
	public static final int ID_INT_COTE = 0;
	
	String _idBon;
	
	String _cota_com;
	long _cota_com_f;
	boolean _cota_com_ok;
	
	String _tva;
	double _tva_f;
	boolean _tva_ok;
	
	public Cote(ValidatorImpl validator, DataObjectRoot parent) {
		super(validator, parent, TAG_COUNT);
	}
	
	//Tag intern 0 - Cote
	public void checkTag(int codTag) {
		
		startValidation(codTag);
		
		//cota_com
		_cota_com=_validator.nextAttributeInInterval(0L, 99L, "cota_com", 0, 1, 1);
		_cota_com_f=_validator._integerValue;
		_cota_com_ok=_validator._attributeOK;
		
		if(_cota_com_ok){ //in ipoteza codificarii cotei ca nivel valoric in asa fel incat coespondenta sa fie direct
	
			// binarySearch needs _listaCote sorted ascending; a negative result means not found.
			if(Arrays.binarySearch(_params._listaCote,_cota_com_f)<0){ //valoarea cotii nu exista in lista de valori posibile
				// Only counted in _cntAtentionari; _cota_com_ok stays true, so aggregation still
				// marks this quota.
				_validator.addError(1,"R12.1", "", _validator.fillParams("Cota cu nivelul @0@ nu se afla in lista cotelor permise. Sesizati eroarea distribuitorului. In viitor declaratiile cu aceasta eroare nu vor mai fi acceptate.", new Object[]{_cota_com}),0);
				((Msj)((BonSV)_parent)._parent)._cntAtentionari++;
			}
			
		}
		
		//tva
		_tva=_validator.nextAttributeDblPattern(0.0, null, 20, 2, "tva", 1);
		_tva_f=_validator._realValue;
		_tva_ok=_validator._attributeOK;
		
		endValidation(codTag);
		
		// Taken from the parent, which already ran verificariIdB for the same receipt.
		_idBon=((BonSV)_parent)._idBon;
	}
	
	/**
	Marcheaza cota_com ca utilizata in cotele de bonuri
	 */
	public void aggregation(int codTag) {
		
		BonSV bon=(BonSV)_parent;
		Msj msj=(Msj)bon._parent;
		
		if(_cota_com_ok){
			// cota_com is limited to 0..99, so the word index is 0 or 1; 99 sets bit 35 of word 1.
			msj._contorizareCoteB[(int)(_cota_com_f/64L)] |= 1L<<(int)(_cota_com_f%64);
		}
	}

	public void initialization() {
		
		_cota_com=null;
		_cota_com_f=0;
		_cota_com_ok=false;
		
		_tva=null;
		_tva_f=0;
		_tva_ok=false;
		
	}
	
}
