/*
 * Reads and checks the attributes of an act tag (tipAct, totAct, totCom, mon, cota_act) through
 * the shared validator, keeping each raw text, parsed value and ok flag. aggregation then checks
 * the rate against the parent message's bitmask of rates seen in receipts and clears that rate's
 * bit in _contorizareCoteB. initialization resets every field so the object can be reused for the
 * next tag.
 */
package pelrorel.v0;

/**
 * clasa pentru validarea obiectului "act"
 * 
 */
public class Act extends DataObjectRoot {

	public static final int TAG_COUNT = 1;
	
	public static final int ID_INT_ACT = 0;
	
	String _tipAct;
	long _tipAct_f;
	boolean _tipAct_ok;
	
	String _totAct;
	double _totAct_f;
	boolean _totAct_ok;
	
	String _totCom;
	double _totCom_f;
	boolean _totCom_ok;
	
	String _mon;
	boolean _mon_ok;
	
	String _cota_act;
	long _cota_act_f;
	boolean _cota_act_ok;
	
	public Act(ValidatorImpl validator, DataObjectRoot parent) {
		super(validator, parent, TAG_COUNT);
	}

	//Tag intern 0 - Act
	public void checkTag(int codTag) {
		
		startValidation(codTag);
		
		//tipAct
		_tipAct=_validator.nextAttributeInList(_params._tipAct, "tipAct", 0, 1, 1);//verifica sa fie una din valori
		// _integerValue and _attributeOK are per-call validator state, so they are copied right
		// after each read, before the next read overwrites them.
		_tipAct_f=_validator._integerValue;
		_tipAct_ok=_validator._attributeOK;
		
	    //totAct
		_totAct=_validator.nextAttributeDblPattern(0.0f, null, 20,2, "totAct", 1);
		_totAct_f=_validator._realValue;
		_totAct_ok=_validator._attributeOK;
		
		//totCom
		_totCom=_validator.nextAttributeDblPattern(0.0f, null, 20,2, "totCom", 1);
		_totCom_f=_validator._realValue;
		_totCom_ok=_validator._attributeOK;

		//mon
		_mon=_validator.nextAttributeInList(_params._listaMonede, "mon", 3, 4, 1);
		_mon_ok=_validator._attributeOK;
		
		//cota_act
		_cota_act=_validator.nextAttributeInList(_params._listaCote, "cota_act", 0, 1, 0);
		_cota_act_f=_validator._integerValue;
		_cota_act_ok=_validator._attributeOK;
		
		endValidation(codTag);
	}
	
	/**
	Verifica ca o cota_act cu totCom > 0 apare si in cotele de bonuri
	 */
	public void aggregation(int codTag) {
		
		Msj msj=(Msj)_parent;
		
		if(_cota_act_ok){
		
			// The rate indexes an array of 64-bit words: rate 70 tests word 1, bit 6. A totCom of
			// 0.009 or less counts as zero and skips R38.
			if(_totCom_f>0.009 && (msj._contorizareCoteB2[(int)(_cota_act_f/64L)] & (1L<<(int)(_cota_act_f%64L)))==0){
				_validator.addError(1,"R38", "", _validator.fillParams("Eroare: cota_act @0@ apare in raport Z cu totCom (@1@) > 0 dar nu apare in cotele de bonuri", new Object[]{_cota_act,_totCom})); 
			}
			
			//sterge cota_act din contorizarea cotelor de bonuri
			msj._contorizareCoteB[(int)(_cota_act_f/64L)] &=~ (1L<<(int)(_cota_act_f%64L));
			
		}
		
	}

	public void initialization() {
		
		_tipAct=null;
		_tipAct_f=0;
		_tipAct_ok=false;
		
		_totAct=null;
		_totAct_f=0.0f;
		_totAct_ok=false;
		
		_totCom=null;
		_totCom_f=0.0f;
		_totCom_ok=false;
		
		_mon=null;
		_mon_ok=false;
		
		_cota_act=null;
		_cota_act_f=0;
		_cota_act_ok=false;	
		
	}
	
}
