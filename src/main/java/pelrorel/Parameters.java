/*
 * Shared validator parameters: the value lists attributes are checked against, such as
 * _listaMonede and _listaCote, plus _indexOfPair.
 */
package pelrorel;

/**
 * parametrii validatorului
 * se modifica conform specificatiilor
 */
public abstract class Parameters {
	public static final String DECLARATION_name = "a4201";
	public String[] _listaMonede;
	public Long[] _listaCote;
	public Long[] _tipAct;
	public Long[] _tipuriPlata;
	public Long[] _tipEveniment;
	public int _indexOfPair;
}
