/*
 * Holds one payment entry of a Z report. checkTag reads the type, value and currency through the
 * validator and keeps each one's text, parsed value and validity flag. aggregation then rejects a
 * second entry with the same currency and type within the parent Msj, and initialization clears
 * the fields.
 */
package pelrorel.v0;

public class Pl extends DataObjectRoot
{
    public static final int TAG_COUNT = 1;

    //----- indici->campuri pentru simboluri TAG_URI

    public static final int ID_INT_PL = 0;

    //----- campurile simbolurilor

    String _tipP;
    long _tipP_f;
    boolean _tipP_ok;

    String _valPl;
    double _valPl_f;
    boolean _valPl_ok;

    String _monPl;
    boolean _monPl_ok;

    public Pl(ValidatorImpl validator, DataObjectRoot parent)
    {
        super(validator, parent, TAG_COUNT);
    }

    public void checkTag(int codTag)
    {
        startValidation(codTag);

        // The validator's _integerValue, _realValue and _attributeOK describe only the most recent
        // attribute, so each must be copied straight after its own call.
        _tipP = _validator.nextAttributeInList(_params._tipuriPlata, "tipP", 0, 1, 1);
        _tipP_f = _validator._integerValue;
        _tipP_ok = _validator._attributeOK;

        _valPl = _validator.nextAttributeDblPattern(0, null, 20, 2, "valPl", 1);
        _valPl_f = _validator._realValue;
        _valPl_ok = _validator._attributeOK;

        _monPl = _validator.nextAttributeInList(_params._listaMonede, "monPl", 3, 4, 1);
        _monPl_ok = _validator._attributeOK;

        endValidation(codTag);
    }

    public void aggregation(int codTag)
    {
        Msj msj = (Msj)_parent;

        String tip = null;

        // Only entries whose type and currency are both valid are checked and recorded, so an
        // invalid entry never blocks a later one.
        if (_tipP_ok && _monPl_ok)
        {
            // The key is the currency text followed by the numeric type, for example "EUR" and 3
            // give "EUR3".
            tip = _monPl + Long.toString(_tipP_f);

            if (msj._unicitateTipPlataMoneda.contains(tip))
            {
                _validator.addError(1, "R42", "",
                    _validator.fillParams("tipul de plata '@0@' si moneda '@1@' au mai fost prezente in raportul Z", new Object[] { _tipP, _monPl}));

                // A duplicate is reported and its type marked invalid, and the set keeps only the
                // first entry's key.
                _tipP_ok = false;
            }
            else
            {
                msj._unicitateTipPlataMoneda.add(tip);
            }
        }
    }

    public void initialization()
    {
        _tipP = null;
        _tipP_f = 0;
        _tipP_ok = false;

        _valPl = null;
        _valPl_f = 0;
        _valPl_ok = false;

        _monPl = null;
        _monPl_ok = false;
    }    
}
