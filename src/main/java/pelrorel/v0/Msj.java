/*
 * Validates one message made of a zi element, a Z report group, and av, me and ev sections,
 * reporting rule violations through the shared validator. checkTag reads each tag's attributes
 * into per-message fields. For the zi and Z report tags it also runs verificariIdM and
 * verificariIdZ, which split the 28-character identifiers into NUI, date and Z number and
 * cross-check them against the A4200 values and against each other. aggregation then runs the
 * checks that need validator counters or parsed timestamps, using the static helpers
 * validareTimeStamp, validareDataCompacta and analizaData. The zi tag must be checked before the Z
 * report tag of the same message, and initialization clears the per-message state between
 * messages.
 */
package pelrorel.v0;

import pelrorel.Validator;

import dec.DECConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Relies on DataObjectRoot for the _validator and _params fields and for startValidation and
 * endValidation, which bracket each tag's reads in checkTag.
 */
public class Msj extends DataObjectRoot
{
    /**
     * Passed to the superclass constructor; it equals the number of tag codes below, which run
     * from 0 to 4.
     */
    public static final int TAG_COUNT = 5;
    
    /**
     * Tag codes dispatched by checkTag; aggregation has cases only for the zi, av and ev codes, so
     * the Z report and me codes do nothing there.
     */
    public static final int ID_INT_MSJ = 0;
    public static final int ID_INT_RSV = 1;
    public static final int ID_INT_AV = 2;
    public static final int ID_INT_ME = 3;
    public static final int ID_INT_EV = 4;

    
    final String _idMask = "zi fiscala Z@0@";
    String _a4200DecId;
    
    long[] _contorizareCoteZ = new long[2];
    /**
     * Each pair of longs is a 128-bit set: bit idx lives in word idx / 64 at position idx % 64,
     * which is how the R37 report in aggregation reads _contorizareCoteB.
     */
    long[] _contorizareCoteB = new long[2];
    /**
     * Receives a copy of _contorizareCoteB when the Z report tag is checked; initialization does
     * not reset it.
     */
    long[] _contorizareCoteB2 = new long[2];
    long _nrBonPrecedent;
    /**
     * Counts each report made through the addError form with the extra 0 argument (R2.12, R17.5,
     * R17.8, R17.9, R52, R53.1, R53.2, R51.3); only initialization zeroes it.
     */
    long _cntAtentionari;
        
    /**
     * Compact date of the idM, set by verificariIdM and compared with the Z report date in the
     * R17.5 check.
     */
    String _dataBonPrecedent;
    String _idBonPrecedent;
    List<String> _unicitateTipPlataMoneda = new ArrayList<String>();
    String _dataPrimBon;
    
    /**
     * Most attributes are held as a triple: the raw string, a parsed numeric or date value (_f)
     * and the validator's success flag (_ok) captured right after the read.
     */
    String _idM;
    boolean _idM_ok;
    /**
     * _an and _luna first hold the attribute values; verificariIdM replaces them with the year and
     * month taken from idM once idM passes its length check, while _an_ok and _luna_ok keep the
     * attribute results.
     */
    String _an;
    long _an_f;
    boolean _an_ok;
    String _luna;
    long _luna_f;
    boolean _luna_ok;
    String _cif;
    long _cif_f;
    boolean _cif_ok;
    String _nui;
    boolean _nui_ok;
    /**
     * Derived from idM by verificariIdM: _idData is characters 10-23 in yyyyMMddHHmmss form and
     * _idZ is characters 24-27; _idZ_f holds the parsed Z number.
     */
    String _idData;
    String _idZ;
    long _idZ_f;
    String _idR;
    boolean _idR_ok;
    /**
     * The date part of idR as a string and as a Date; _idDataZ_f stays null until verificariIdZ
     * builds it, and aggregation skips the R51.3 check while it is null.
     */
    String _idDataZ;
    Date _idDataZ_f;
    String _nrA;
    long _nrA_f;
    boolean _nrA_ok;
    String _nrB;
    long _nrB_f;
    boolean _nrB_ok;
    String _totB;
    double _totB_f;
    boolean _totB_ok;
    String _nrBC;
    long _nrBC_f;
    boolean _nrBC_ok;
    String _nrAn;
    long _nrAn_f;
    boolean _nrAn_ok;
    String _totA;
    double _totA_f;
    boolean _totA_ok;
    String _nrR;
    long _nrR_f;
    boolean _nrR_ok;
    String _totR;
    double _totR_f;
    boolean _totR_ok;
    String _nrM;
    long _nrM_f;
    boolean _nrM_ok;
    String _totM;
    double _totM_f;
    boolean _totM_ok;
    String _totTva;
    double _totTva_f;
    boolean _totTva_ok;
    String _sume_serv_in;
    double _sume_serv_in_f;
    boolean _sume_serv_in_ok;
    String _sume_serv_out;
    double _sume_serv_out_f;
    boolean _sume_serv_out_ok;
    String _totC;
    double _totC_f;
    boolean _totC_ok;
    String _data;
    boolean _data_ok;
    /**
     * Holds the me tag's nrB attribute, kept apart from the Z report's _nrB.
     */
    String _nrBMe;
    long _nrBMe_f;
    boolean _nrBMe_ok;
    String _dataI;
    boolean _dataI_ok;
    String _dataF;
    boolean _dataF_ok;
    String _tipE;
    long _tipE_f;
    boolean _tipE_ok;
    
    /**
     * Set only on success by validareTimeStamp and validareDataCompacta, so each holds the last
     * value that passed and is shared by all instances; a failed call leaves the previous value in
     * place.
     */
    public static Date _timeStamp;
    public static Date _timeStampDinCompact;
    
    public Msj(ValidatorImpl validator, DataObjectRoot parent)
    {
        super(validator, parent, TAG_COUNT);
    }
 
    /**
     * Reads the attributes of the tag given by codTag between startValidation and endValidation.
     * Each read's parsed value and success flag come from the validator's _integerValue or
     * _realValue and _attributeOK fields, taken right after the call before the next read can
     * change them. Codes outside 0-4 match no case and do nothing.
     */
    @Override
    public void checkTag(int codTag)
    {
        //--------------------
        // analizare tag-uri
        //--------------------
        switch(codTag)
        {
            case ID_INT_MSJ:
                //----------------------------------------------------------------------
                // tag: zi
                //----------------------------------------------------------------------
                
                startValidation(codTag);
                // Opens the deferred-error handling around the idM, an and luna reads and the idM
                // checks; exitDeferredError below closes it and supplies the mask's placeholder
                // value.
                _validator.initDeferredError(_idMask);
                
                _idM = _validator.nextAttribute("idM", 28, 4, 1);
                _idM_ok = _validator._attributeOK;
                
                // anul
                _an = _validator.nextAttribute("an", 0, 1, 2);
                _an_f = _validator._integerValue;
                _an_ok = _validator._attributeOK;
                
                // luna
                _luna = _validator.nextAttribute("luna", 0, 1, 2);
                _luna_f = _validator._integerValue;
                _luna_ok = _validator._attributeOK;
                
                // verificari idM
                verificariIdM();
                
                // verificariIdM runs only after idM, an and luna are read, because it overwrites
                // _an and _luna and sets _idZ. _idZ stays null when the idM read failed or idM
                // missed its length check, so the whole idM fills the placeholder instead; for
                // example a 27-character idM is shown in full.
                if(_idZ == null)
                {
                    _idZ = _idM;
                }
                
                _validator.exitDeferredError(new Object[]{_idZ});
                
                // la extragerea valorilor nu se continua
                if(_validator._extractValuesFlag == 1)
                {
                    // With the extract-values flag set the element stops here: cif is not read and
                    // endValidation is not called for this tag.
                    return;
                }
                
                // codul de identificare fiscala
                _cif = _validator.nextAttribute("cif", 0, 1, 2);
                _cif_f = _validator._integerValue;
                _cif_ok = _validator._attributeOK;
                
                
                endValidation(codTag);
                break;
                
            // Reads the Z report counters and totals. It depends on the zi tag having been checked
            // first for the same message, because verificariIdZ compares idR with _nui, _idZ_f and
            // _dataBonPrecedent set by verificariIdM.
            case ID_INT_RSV:
                //----------------------------------------------------------------------
                // tag: grup raport Z
                //----------------------------------------------------------------------
                
                startValidation(codTag);
                
                // identificatorul raportului Z 
                _idR = _validator.nextAttribute("idR", 28, 4, 1);
                _idR_ok = _validator._attributeOK;
                
                // nrA is read with the DECConst bounds LONG_0 and LONG_3, and the other counters
                // with LONG_0 and LONG_10; aggregation later compares _nrA_f with the validator's
                // count of av sections (R18).
                _nrA = _validator.nextAttributeInInterval(DECConst.LONG_0, DECConst.LONG_3, "nrA", 0, 1, 1);
                _nrA_f = _validator._integerValue;
                _nrA_ok = _validator._attributeOK;
                
                // numarul total de bonuri fiscale
                _nrB = _validator.nextAttributeInInterval(DECConst.LONG_0, DECConst.LONG_10, "nrB", 0, 1, 1);
                // _nrB_f is compared in aggregation with the validator's count of receipt sections
                // (R19).
                _nrB_f = _validator._integerValue;
                _nrB_ok = _validator._attributeOK;
                
                // totalul general al bonurilor fiscale
                _totB = _validator.nextAttributeDblPattern(0, null, 20, 2, "totB", 1);
                _totB_f = _validator._realValue;
                _totB_ok = _validator._attributeOK;

                
                // nrBC is the only read in this tag whose last argument is 0 instead of 1.
                _nrBC = _validator.nextAttributeInInterval(DECConst.LONG_0, DECConst.LONG_10, "nrBC", 0, 1, 0);
                _nrBC_f = _validator._integerValue;
                _nrBC_ok = _validator._attributeOK;


                _nrAn = _validator.nextAttributeInInterval(DECConst.LONG_0, DECConst.LONG_10, "nrAn", 0, 1, 1);
                _nrAn_f = _validator._integerValue;
                _nrAn_ok = _validator._attributeOK;
                

                _totA = _validator.nextAttributeDblPattern(0, null, 20, 2, "totA", 1);
                _totA_f = _validator._realValue;
                _totA_ok = _validator._attributeOK;


                _nrR = _validator.nextAttributeInInterval(DECConst.LONG_0, DECConst.LONG_10, "nrR", 0, 1, 1);
                _nrR_f = _validator._integerValue;
                _nrR_ok = _validator._attributeOK;

                
                _totR = _validator.nextAttributeDblPattern(0, null, 20, 2, "totR", 1);
                _totR_f = _validator._realValue;
                _totR_ok = _validator._attributeOK;
                

                _nrM = _validator.nextAttributeInInterval(DECConst.LONG_0, DECConst.LONG_10, "nrM", 0, 1, 1);
                _nrM_f = _validator._integerValue;
                _nrM_ok = _validator._attributeOK;
                
                _totM = _validator.nextAttributeDblPattern(0, null, 20, 2, "totM", 1);
                _totM_f = _validator._realValue;
                _totM_ok = _validator._attributeOK;
                

                _totTva = _validator.nextAttributeDblPattern(0, null, 20, 2, "totTva", 1);
                _totTva_f = _validator._realValue;
                _totTva_ok = _validator._attributeOK;
                
                
                _sume_serv_in = _validator.nextAttributeDblPattern(0, null, 20, 2, "sume_serv_in", 1);
                _sume_serv_in_f = _validator._realValue;
                _sume_serv_in_ok = _validator._attributeOK;
                
                _sume_serv_out = _validator.nextAttributeDblPattern(0, null, 20, 2, "sume_serv_out", 1);
                _sume_serv_out_f = _validator._realValue;
                _sume_serv_out_ok = _validator._attributeOK;

                
                _totC = _validator.nextAttributeDblPattern(0, null, 20, 2, "totC", 1);
                _totC_f = _validator._realValue;
                _totC_ok = _validator._attributeOK;

                // verificari idR
                verificariIdZ();
                
                // copie rezerva valori pentru situatiile ulterioare
                _contorizareCoteB2[0] = _contorizareCoteB[0];
                _contorizareCoteB2[1] = _contorizareCoteB[1];
                
                endValidation(codTag);
                break;
                
            // Only stores the data attribute; its timestamp format is checked later in aggregation
            // (R40).
            case ID_INT_AV:
                //----------------------------------------------------------------------
                // tag: av. Numarul tagurilor trebuie sa fie egal cu valoarea lui nrA
                //----------------------------------------------------------------------
                
                startValidation(codTag);

                _data = _validator.nextAttribute("data", 19, 4, 1);
                _data_ok = _validator._attributeOK;
                

                endValidation(codTag);
                break;                
                
            case ID_INT_ME:
                //----------------------------------------------------------------------
                // tag: me
                //----------------------------------------------------------------------
                
                startValidation(codTag);

                // Reads the attribute named nrB but stores it in the me fields, leaving the Z
                // report's _nrB untouched.
                _nrBMe = _validator.nextAttributeInInterval(DECConst.LONG_0, DECConst.LONG_10, "nrB", 0, 1, 1);
                _nrBMe_f = _validator._integerValue;
                _nrBMe_ok = _validator._attributeOK;
                
                
                endValidation(codTag);
                break;
                
                
            // Stores dataI, dataF and tipE; the two timestamps are validated and ordered later in
            // aggregation.
            case ID_INT_EV:
                //----------------------------------------------------------------------
                // tag: ev
                //----------------------------------------------------------------------
                
                startValidation(codTag);

                // data si ora inceperii evenimentului
                _dataI = _validator.nextAttribute("dataI", 19, 4, 1);
                _dataI_ok = _validator._attributeOK;
                
                // data si ora finalizarii evenimentului
                _dataF = _validator.nextAttribute("dataF", 19, 4, 1);
                _dataF_ok = _validator._attributeOK;

                // tipul evenimentului
                _tipE = _validator.nextAttributeInList(_params._tipEveniment, "tipE", 0, 1, 1);
                // tipE is checked against the values in _params._tipEveniment, and its numeric
                // value is read back from _integerValue.
                _tipE_f = _validator._integerValue;
                _tipE_ok = _validator._attributeOK;
                
                
                endValidation(codTag);
                break;
        }
    }

       

    
    /**
     * Splits a 28-character idM into NUI (0-9), date (10-23, with year 10-13 and month 14-15) and
     * Z number (24-27). It checks each part against the A4200 values in _validator._info and
     * against fixed ranges. Apart from the guard on the read result, only the length check returns
     * early. The other checks all run, and every failure other than R2.12 clears _idM_ok, so one
     * bad idM can report several rules.
     */
    private void verificariIdM()
    {
        //--------------------------------------------------------------------------------
        // verificari idM
        //--------------------------------------------------------------------------------
        String err = null;
        
        // in cazul unor erori de mai sus se renunta al continuarea verificarilor
        if(!_idM_ok)
        {
            return;
        }
        
        _a4200DecId = _validator._info.getValueP("a4200DecId");
        
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // R2.1  Lungime fixa 28 de caractere:
        //  - 10B nui
        //  - 4B an
        //  - 2B luna 
        //  - 8B ZZHHMMSS
        //  - 4B id raport Z
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        
        if(_idM.length() != 28)
        {
            _validator.addError(1, "R2.1", "", _validator.fillParams("Identificatorul mesaj trebuie sa aiba structura 'NNNNNNNNNNAAAALLZZHHMMSSRRRR' (28 caractere): @0@", new Object[]{_idM}));
            // Returning here leaves _nui, _idZ, _idData and _idBonPrecedent unset for this
            // message, so the receipt and idR checks that compare with them report a mismatch.
            _idM_ok = false;
            return;
        }
        
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // salveaza idM pentru mesajul R17.5
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        _idBonPrecedent = _idM;
        
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // R2.2  NUI din idM trebuie sa fie acelasi cu cel din declaratia A4200
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        _nui = _idM.substring(0, 10);
        // A NUI mismatch clears _idM_ok, but the remaining parts are still extracted and checked.
        if(!_nui.equals(_validator._info.getValueP("nui")))
        {
            _validator.addError(1, "R2.2", "", _validator.fillParams("NUI din identificatorul mesaj (@0@) trebuie sa fie acelasi cu cel din declaratia master A4200 (@1@)", new Object[]{_nui, _validator._info.getValueP("nui")}));
            _nui_ok = false;
            _idM_ok = false;
        }
        else
        {
            _nui_ok = true;
        }
        
        // calcul idData
        _idData = _idM.substring(10, 24);
        
        // calcul idZ
        _idZ = _idM.substring(24, 28);
        
        // preia an
        _an = _idM.substring(10, 14);
        
        // preia luna
        _luna = _idM.substring(14, 16);
 
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // R2.3  Id Z trebuie sa fie valabil (maxZ, minZ)
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        long idMin = Long.parseLong(_validator._info.getValueP("minZ"));
        // minZ and maxZ are parsed outside the try, so only a non-numeric Z number from idM
        // reaches the R2.4 branch. For example, idZ 0042 parses to 42 and passes with minZ 1 and
        // maxZ 100, but fails R2.3 with maxZ 40.
        long idMax = Long.parseLong(_validator._info.getValueP("maxZ"));

        try
        {
            _idZ_f = Long.parseLong(_idZ);
            if(_idZ_f > idMax || _idZ_f < idMin)
            {
                _validator.addError(1, "R2.3", "", _validator.fillParams("ID raport Z (@1@) din identificatorul mesaj (@0@) nu se afla in limitele indicate in anvelopa A4200 (@2@ - @3@)", new Object[]{_idM, _idZ, _validator._info.getValueP("minZ"), _validator._info.getValueP("maxZ")}));
                _idM_ok = false;
            }
        }
        catch(Throwable ignored)
        {
            _validator.addError(1, "R2.4", "", _validator.fillParams("ID raport Z (@1@) din identificatorul mesaj (@0@) este nenumeric", new Object[]{_idM, _idZ}));
            _idM_ok = false;
        }
        
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // R2.5  Anul trebuie sa fie in intervalul [2018, 2100]
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------

        try
        {
            // This parse overwrites _an_f, which was read from the an attribute; if the substring
            // is non-numeric, parseLong throws before the assignment and the attribute value
            // stays.
            _an_f = Long.parseLong(_an);
            if(_an_f < 2018 || _an_f > 2100)
            {
                _validator.addError(1, "R2.5", "", _validator.fillParams("Anul (@1@) din identificatorul mesaj (@0@) trebuie sa fie intre 2018 si 2100", new Object[]{_idM, _an}));
                _idM_ok = false;
            }
        }
        catch(Throwable ignored)
        {
            _validator.addError(1, "R2.6", "", _validator.fillParams("Anul (@1@) din identificatorul mesaj (@0@) este nenumeric", new Object[]{_idM, _an}));
            _idM_ok = false;
        }
        
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // R2.7  Luna trebuie sa fie in intervalul [1, 12]
        //------------------------------------------------------------------------------------------------------------------------------------------------------------

        try
        {
            // For example, month 00 parses to 0 and fails R2.7, while 1a throws and is reported as
            // R2.8.
            _luna_f = Long.parseLong(_luna);
            if(_luna_f < 1 || _luna_f > 12)
            {
                _validator.addError(1, "R2.7", "", _validator.fillParams("Luna (@1@) din identificatorul mesaj (@0@) trebuie sa fie intre 1 si 12", new Object[]{_idM, _luna}));
                _idM_ok = false;
            }
        }
        catch(Throwable ignored)
        {
            _validator.addError(1, "R2.8", "", _validator.fillParams("Luna (@1@) din identificatorul mesaj (@0@) este nenumerica", new Object[]{_idM, _luna}));
            _idM_ok = false;
        }
          
        //---------------------------------------------------------------------------------------------------
        // R2.9 - R2.12 verificare validitate data idData
        //--------------------------------------------------------------------------------------------------- 
        try
        {
            // validareDataCompacta catches its own parse and range failures and returns a message,
            // so those appear as R2.11; the catch below (R2.10) only sees other throwables.
            err = Msj.validareDataCompacta(_idData);
            if(err != null)
            {
                _validator.addError(1, "R2.11", "", _validator.fillParams("Data din identificatorul mesaj (@0@) are componente nenumerice sau eronate (@1@). Contactati distribuitorul.", new Object[]{_idM, err}));
                _idM_ok = false;
            }
            else if(_idData.compareTo(_validator._dataCertificatNUI) < 0)
            {
                // Both R2.12 branches pass an extra 0 to addError and leave _idM_ok unchanged;
                // only the message text differs between suntPeServer and the other case.
                if(_validator.suntPeServer())
                {
                    _validator.addError(1, "R2.12", "", _validator.fillParams("Data din identificatorul mesaj (@0@) este anterioara datei din certificatul de obtinere a NUI (@1@). Contactati distribuitorul sau tehnicianul de service.", new Object[]{_idM, _validator._dataCertificatNUI}), 0);
                }
                else
                {
                    _validator.addError(1, "R2.12", "", _validator.fillParams("Data din identificatorul mesaj (@0@) este anterioara datei primei autorizari: 20180524. Contactati distribuitorul sau tehnicianul de service.", new Object[]{_idM}), 0);
                }
                
                // total atentionari
                _cntAtentionari++;
            }
            
            // This lower-bound check is not chained to the checks above, so it runs even after an
            // R2.11 or R2.12 report. compareTo on two fixed-width yyyyMMddHHmmss strings orders
            // them in time, because the fields run from most to least significant.
            if(_idData.compareTo("20180501000000") < 0)
            {
                _validator.addError(1, "R2.9", "", _validator.fillParams("data din identificatorul mesaj (@0@) nu trebuie sa fie anterioara 2018-5-1", new Object[]{_idM}));
                _idM_ok = false;
            }
            
            // Recorded even when R2.9, R2.11 or R2.12 was reported, as long as nothing threw;
            // verificariIdZ compares the Z report date with it for R17.5.
            _dataBonPrecedent = _idData;
        }
        catch(Throwable ignored)
        {
            _validator.addError(1, "R2.10", "", _validator.fillParams("Data din identificatorul mesaj (@0@) are componente nenumerice sau eronate. Contactati distribuitorul.", new Object[]{_idM}));
            _idM_ok = false;
        }
    }
    
    
    /**
     * Checks idR, which has the same 28-character layout as idM, against the values verificariIdM
     * derived: the same NUI, the same numeric Z number, and a date not earlier than the idM date
     * once the validator has counted any receipt section. It also builds _idDataZ_f for the R51.3
     * check in aggregation.
     */
    private void verificariIdZ()
    {
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // verificari idR
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        if(!_idR_ok)
        {
            return;
        }
        
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // R17.1  Lungime fixa 28 de caractere:
        //  - 10B nui
        //  - 14B data
        //  - 4B serie raport Z
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        
        if(_idR.length() != 28)
        {
            _validator.addError(1, "R17.1", "", _validator.fillParams("Identificatorul raportului Z trebuie sa aiba structura 'NNNNNNNNNNAAAALLZZHHMMSSRRRR' (28 caractere): @0@", new Object[]{_idR}));
            // A wrong length returns here, so _idDataZ and _idDataZ_f keep their values, null
            // after initialization, and aggregation then skips R51.3.
            _idR_ok = false;
            return;
        }
        
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // R17.2  NUI trebuie sa fie acelasi ca cel din idM
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        String nui = _idR.substring(0, 10);
        // _nui is set only when verificariIdM passed its length check; a null _nui is a mismatch.
        if(!nui.equals(_nui))
        {
            _validator.addError(1, "R17.2", "", _validator.fillParams("NUI din identificatorul mesaj (@0@) trebuie sa fie acelasi cu cel din identificatorul raportului Z (@1@)", new Object[]{_nui, nui}));
            _idR_ok = false;
        }
        
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // data din idR
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        _idDataZ = _idR.substring(10, 24);
        
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // R17.3  id Z trebuie sa fie acelasi ca cel din idM
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        String idZ = _idR.substring(24, 28);
        // The Z numbers are compared as numbers, so leading zeros don't matter: 0042 in idR equals
        // an _idZ_f of 42 from idM.
        long idZ_f = 0;
        try
        {
            idZ_f = Long.parseLong(idZ);
            if(idZ_f != _idZ_f)
            {
                _validator.addError(1, "R17.3", "", _validator.fillParams("ID raport Z din identificatorul mesaj (@0@) este diferit de ID raportZ (@1@)", new Object[]{_idZ, idZ}));
                _idR_ok = false;
            }
        }
        catch(Throwable ignored)
        {
            _validator.addError(1, "R17.4", "", _validator.fillParams("ID raport Z (@0@) din identificatorul raportului idR (@1@) este nenumeric", new Object[]{idZ, _idR}));
            _idR_ok = false;
        }
        
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        // R17.5 - R17.9 data din idR trebuie sa fie valida si sa nu fie anterioara datei din idM
        //------------------------------------------------------------------------------------------------------------------------------------------------------------------
        String err = null;
        // The six substrings are parsed into the Date before validareDataCompacta runs, so a
        // non-numeric date part throws here and is reported as R17.6, not R17.7. The Date
        // constructor takes the year minus 1900 and a 0-based month, and it rolls out-of-range
        // values over. _idDataZ_f is therefore set even when R17.7 then rejects the date; for
        // example, month 13 becomes January of the next year.
        try
        {
            // construieste data din idR
            _idDataZ_f = new Date(Integer.parseInt(_idR.substring(10, 14)) - 1900, 
                                 Integer.parseInt(_idR.substring(14, 16)) - 1,
                                 Integer.parseInt(_idR.substring(16, 18)),
                                 Integer.parseInt(_idR.substring(18, 20)),
                                 Integer.parseInt(_idR.substring(20, 22)),
                                 Integer.parseInt(_idR.substring(22, 24)));
           
            err = Msj.validareDataCompacta(_idDataZ);
            if(err != null)
            {
                _validator.addError(1, "R17.7", "", _validator.fillParams("Data din identificatorul raportului Z (@0@) are componente nenumerice sau eronate (@1@). Contactati distribuitorul.", new Object[]{_idR, err}));
                _idR_ok = false;
            }
            else if(_idDataZ.compareTo(_validator._dataCertificatNUI) < 0)
            {
                if(_validator.suntPeServer())
                {
                    _validator.addError(1, "R17.8", "", _validator.fillParams("Data din identificatorul raportului Z (@0@) este anterioara datei din certificatul de obtinere a NUI (@1@). Contactati distribuitorul sau tehnicianul de service.", new Object[]{_idR, _validator._dataCertificatNUI}), 0);
                }
                else
                {
                    _validator.addError(1, "R17.9", "", _validator.fillParams("Data din identificatorul raportului Z (@0@) este anterioara datei primei autorizari: 20180524. Contactati distribuitorul sau tehnicianul de service.", new Object[]{_idR}), 0);
                }
                
                // total atentionari
                _cntAtentionari++;
            }

            // Runs only when the validator has counted at least one receipt section; it reports
            // with the extra 0 argument, increments the attention counter and still clears
            // _idR_ok.
            if(_validator._cntBonSV > 0 && _idDataZ.compareTo(_dataBonPrecedent) < 0)
            {
                _validator.addError(1, "R17.5", "", _validator.fillParams("data din identificatorul raportului Z (@0@) nu trebuie sa fie anterioara datei din identificatorul ultimului bon fiscal (@1@). Sesizati eroarea distribuitorului. In viitor declaratiile cu aceasta eroare nu vor mai fi acceptate.", new Object[]{_idR, _idBonPrecedent}), 0);
                
                // total atentionari
                _cntAtentionari++;
                _idR_ok = false;
            }
        }
        catch(Throwable ignored)
        {
            _validator.addError(1, "R17.6", "", _validator.fillParams("Data din identificatorul raportului Z (@0@) are componente nenumerice sau eronate. Contactati distribuitorul.", new Object[]{_idR}));
            _idR_ok = false;
        }
        
    }
    

    /**
     * Runs the checks that depend on validator counters or on the static timestamp set by
     * validareTimeStamp. For av and ev these are timestamp validity and order; for the zi code
     * they are the leftover bits in _contorizareCoteB and the av and receipt section counts
     * against nrA and nrB.
     */
    public void aggregation(int codTag)
    {
        String text1 = null;
        String text2 = null;
        long mask = 0;
        switch (codTag)
        {
            case Msj.ID_INT_AV:
                //----------------------------------------------------------------------
                // verificare timeStamp
                //----------------------------------------------------------------------
                text1 = validareTimeStamp(_data);
                // R40 uses the regular addError form and is not counted in _cntAtentionari, unlike
                // the ev timestamp checks.
                if(text1 != null)
                {
                    _validator.addError(1, "R40", "", _validator.fillParams("Atributul data (@0@) este incorect: @1@", new Object[]{_data, text1}));
                }
                
                break;
                
            case Msj.ID_INT_MSJ:
                //----------------------------------------------------------------------
                // verificare contorizare cote din bonuri pe raportul Z
                //----------------------------------------------------------------------
                if(_contorizareCoteB[0] != 0 || _contorizareCoteB[1] != 0)
                {
                    // Every bit still set in _contorizareCoteB is listed by index. For example,
                    // bit 3 of word 0 and bit 1 of word 1 produce the text 3, 65.
                    text1 = "";
                    for(int idx = 0; idx < 128; idx++)
                    {
                        // The 1L keeps the shift in 64-bit arithmetic so bit positions up to 63
                        // are reachable; an int 1 would take the shift count modulo 32.
                        mask = 1L << (idx % 64);
                        if((_contorizareCoteB[idx / 64] & mask) != 0)
                        {
                            if(text1.length() != 0)
                            {
                                text1 += ", ";
                            }
                            text1 += Integer.toString(idx);
                        }
                    }
                    _validator.addError(1, "R37", "", _validator.fillParams("Eroare: urmatoarele cote care apar in bonuri nu apar in cotele rezumative ale raportului Z: @0@", new Object[]{text1}));
                }
                
                // _nrA_f and _nrB_f come from the Z report tag, so these comparisons use whatever
                // that tag stored for the current message, or 0 after initialization; _cntAv and
                // _cntBonSV are counters held by the validator.
                if(_nrA_f != _validator._cntAv)
                {
                    _validator.addError(1, "R18", "", _validator.fillParams("Numarul de sectiuni av (@0@) trebuie sa fie egal cu valoarea atributului rB.nrA (@1@)", new Object[]{Long.toString(_validator._cntAv), _nrA}));
                }
                if(_nrB_f != _validator._cntBonSV)
                {
                    _validator.addError(1, "R19", "", _validator.fillParams("Numarul de sectiuni bon (@0@) trebuie sa fie egal cu valoarea atributului rB.nrB (@1@)", new Object[]{Long.toString(_validator._cntBonSV), _nrB}));
                }
                
                break;
                
            case ID_INT_EV:
                //----------------------------------------------------------------------
                // verificare timeStamp
                //----------------------------------------------------------------------
                text1 = validareTimeStamp(_dataI);
                if(text1 != null)
                {
                    _validator.addError(1, "R52", "", _validator.fillParams("Atributul dataI (@0@) este incorect: @1@. Sesizati eroarea distribuitorului. In viitor declaratiile cu aceasta eroare nu vor mai fi acceptate.", new Object[]{_dataI, text1}), 0);
                    // total atentionari
                    _cntAtentionari++;
                    _dataI = null;
                }
                
                // validareTimeStamp writes its result to the static _timeStamp, so dataI's parsed
                // value is captured here before dataF is validated and replaces it. If dataI
                // failed, this holds an older value, but the ordering checks below run only when
                // both timestamps passed.
                Date dataI = _timeStamp;
                
                text2 = validareTimeStamp(_dataF);
                if(text2 != null)
                {
                    _validator.addError(1, "R53.1", "", _validator.fillParams("Atributul dataF (@0@) este incorect: @1@. Sesizati eroarea distribuitorului. In viitor declaratiile cu aceasta eroare nu vor mai fi acceptate.", new Object[]{_dataF, text2}), 0);
                    // total atentionari
                    _cntAtentionari++;
                    _dataF = null;
                }
                
                // Both checks use _timeStamp as the parsed dataF. R53.2 fires only when dataF is
                // strictly before dataI, so equal times pass; R51.3 fires when the idR date is
                // strictly before dataF.
                if(text1 == null && text2 == null)
                {
                    if(_timeStamp.before(dataI))
                    {
                        _validator.addError(1, "R53.2", "", _validator.fillParams("Atributul dataI (@0@) trebuie sa fie anterior lui dataF (@1@). Sesizati eroarea distribuitorului. In viitor declaratiile cu aceasta eroare nu vor mai fi acceptate.", new Object[]{_dataI, _dataF}), 0);
                        // total atentionari
                        _cntAtentionari++;
                    }
                    
                    if(_idDataZ_f != null && _idDataZ_f.before(_timeStamp))
                    {
                        _validator.addError(1, "R51.3", "", _validator.fillParams("Atributul dataF (@0@) trebuie sa fie anterior datei din idR (@1@). Sesizati eroarea distribuitorului. In viitor declaratiile cu aceasta eroare nu vor mai fi acceptate.", new Object[]{_dataF, _idR}), 0);
                        // total atentionari
                        _cntAtentionari++;
                    }
                }
                break;
        }
    }

    
    /**
     * Returns null and stores the parsed value in the static _timeStamp when the text is valid.
     * Otherwise it returns a short message for the first failed check, in this order: length,
     * parsing with Validator._dateFormat, separator positions, numeric parts, then the ranges from
     * analizaData.
     */
    public static String validareTimeStamp(String timeStamp)
    {
        //------------------------------------------------
        // verificari de format si componente
        //------------------------------------------------
        if(timeStamp == null || timeStamp.length() != 19) 
        {
            // The expected form is dd.MM.yyyy HH:mm:ss, 19 characters, for example 15.03.2019
            // 10:30:00. A missing attribute (null) is answered the same way.
            return "lungime diferita de 19";
        }
        
        try
        {
            // The parse result is discarded; only a parse failure matters here, and the position
            // and range checks below still run.
            Validator._dateFormat.parse(timeStamp);
        }
        catch(Throwable ignored)
        {
            return "data calendaristica incorecta";
        }
        
        if(!timeStamp.substring(2, 3).equals(".") || !timeStamp.substring(5, 6).equals(".") ||
           !timeStamp.substring(13, 14).equals(":") || !timeStamp.substring(16, 17).equals(":") ||
           !timeStamp.substring(10, 11).equals(" "))
        {
            return "semne punctuatie incorect plasate";
        }
        
        int zi = 0, luna = 0, an = 0, hh = 0, mi = 0, ss = 0;
        // constituent names the part being parsed, so a NumberFormatException reports which part
        // failed; for example, letters in characters 3-4 yield element data nenumeric (luna). It
        // is then reused for analizaData's message.
        String constituent = "zi";
        
        //------------------------------------------------------------------------------------------
        // validare componente data
        //------------------------------------------------------------------------------------------
        try
        {
            zi = Integer.parseInt(timeStamp.substring(0, 2));
            
            constituent = "luna";
            // The month is made 0-based and the year offset from 1900, the units both analizaData
            // and the Date constructor expect.
            luna = Integer.parseInt(timeStamp.substring(3, 5)) - 1;
            
            constituent = "an";
            an = Integer.parseInt(timeStamp.substring(6, 10)) - 1900;
            
            constituent = "ora";
            hh = Integer.parseInt(timeStamp.substring(11, 13));
            
            constituent = "minut";
            mi = Integer.parseInt(timeStamp.substring(14, 16));
            
            constituent = "secunda";
            ss = Integer.parseInt(timeStamp.substring(17, 19));
        
            constituent = Msj.analizaData(an, luna, zi, hh, mi, ss);
            if(constituent != null)
            {
                return constituent;
            }
          
            // Reached only when analizaData accepted every part, so the constructor gets in-range
            // values and does not roll anything over.
            Msj._timeStamp= new Date(an, luna, zi, hh, mi, ss);
        }
        catch(Throwable ignored)
        {
            return "element data nenumeric (" + constituent + ")";
        }
        
        return null;
    }
    
    
    /**
     * Maximum day for each 0-based month, with February at 29; analizaData applies the leap-year
     * rule separately for day 29.
     */
    private static int[] _zi = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    
    /**
     * Takes the year as an offset from 1900 and a 0-based month, as the Date constructor does, and
     * returns a message for the first part out of range, or null. The year range 0-200 admits the
     * full years 1900 to 2100.
     */
    private static String analizaData(int an, int luna, int zi, int hh, int mi, int ss)
    {
        // validari componente data
        
        if(an < 0 || an > 200)
        {
            // Messages show the full year and a 1-based month, undoing the callers' offsets; for
            // example, an offset of 201 is reported as an incorect (2101).
            return "an incorect (" + Integer.toString(1900 + an) + ")";
        }
        if(luna < 0 || luna > 11 )
        {
            return "luna incorecta (" + Integer.toString(luna + 1) + ")";
        }
        
        // Because 1900 is divisible by 4, an % 4 == 0 holds exactly when the full year is
        // divisible by 4; the century rule uses 1900 + an. For example, 2100 gives an offset of
        // 200, which is divisible by 4, but 2100 % 100 == 0 and 2100 % 400 != 0, so February 29 is
        // rejected; 2000 passes through the % 400 test.
        if(zi <= 0 || zi > Msj._zi[luna] || (luna == 1 && zi > 28 && !(an % 4 == 0 && ((1900 + an) % 100 != 0 || (1900 + an) % 400 == 0))))
        {
            return "zi incorecta (" + Integer.toString(zi) + ")";
        }
        
        if(hh < 0 || hh > 23)
        {
            return "ora incorecta (" + Integer.toString(hh) + ")";
        }
        
        if(mi < 0 || mi > 59)
        {
            return "minut incorect (" + Integer.toString(mi) + ")";
        }
        
        if(ss < 0 || ss > 59)
        {
            return "secunda incorecta (" + Integer.toString(ss) + ")";
        }
 
        return null;
    }
    
    
    /**
     * Applies the same checks as validareTimeStamp to the 14-character yyyyMMddHHmmss form without
     * separators, parsing with Validator._dateFormatCompact, and on success stores the value in
     * the static _timeStampDinCompact. A null argument throws NullPointerException at length();
     * the callers shown pass substrings cut from idM and idR.
     */
    public static String validareDataCompacta(String timeStamp)
    {
        //------------------------------------------------
        // verificari de format si componente
        //------------------------------------------------
        if(timeStamp.length() != 14) 
        {
            return "lungime diferita de 14";
        }
        
        try
        {
            Validator._dateFormatCompact.parse(timeStamp);
        }
        catch(Throwable ignored)
        {
            return "data calendaristica incorecta";
        }
        
        int zi = 0, luna = 0, an = 0, hh = 0, mi = 0, ss = 0;
        String constituent = "zi";
        
        //------------------------------------------------------------------------------------------
        // validare componente data
        //------------------------------------------------------------------------------------------
        try
        {
            // Fields are read from the string as year 0-3, month 4-5, day 6-7, hour 8-9, minute
            // 10-11 and second 12-13; the day comes first, so constituent starts at zi.
            zi = Integer.parseInt(timeStamp.substring(6, 8));
            
            constituent = "luna";
            luna = Integer.parseInt(timeStamp.substring(4, 6)) - 1;
            
            constituent = "an";
            an = Integer.parseInt(timeStamp.substring(0, 4)) - 1900;
            
            constituent = "ora";
            hh = Integer.parseInt(timeStamp.substring(8, 10));
            
            constituent = "minut";
            mi = Integer.parseInt(timeStamp.substring(10, 12));
            
            constituent = "secunda";
            ss = Integer.parseInt(timeStamp.substring(12, 14));
        
            constituent = Msj.analizaData(an, luna, zi, hh, mi, ss);
            if(constituent != null)
            {
                return constituent;
            }
          
            // The compact result is kept in a separate static from _timeStamp, so checking an idM
            // or idR date does not replace the timestamp aggregation uses for av and ev.
            Msj._timeStampDinCompact = new Date(an, luna, zi, hh, mi, ss);
        }
        catch(Throwable ignored)
        {
            return "element data nenumeric (" + constituent + ")";
        }
        
        return null;
    }

    /**
     * Resets the per-message fields to null, 0 or false, empties _contorizareCoteZ,
     * _contorizareCoteB and _unicitateTipPlataMoneda, and zeroes _nrBonPrecedent and the attention
     * counter so nothing carries into the next message. _contorizareCoteB2, _idBonPrecedent,
     * _a4200DecId and the static timestamps are not touched here.
     */
    public void initialization()
    {
        _idM = null;
        _idM_ok = false;
        _an = null;
        _an_f = 0;
        _an_ok = false;
        _luna = null;
        _luna_f = 0;
        _luna_ok = false;
        _cif = null;
        _cif_f = 0;
        _cif_ok = false;
        _nui = null;
        _nui_ok = false;
        _idData = null;
        _idZ = null;
        _idZ_f = 0;
        _idR = null;
        _idR_ok = false;
        _idDataZ = null;
        _idDataZ_f = null;
        _nrA = null;
        _nrA_f = 0;
        _nrA_ok = false;
        _nrB = null;
        _nrB_f = 0;
        _nrB_ok = false;
        _totB = null;
        _totB_f = 0;
        _totB_ok = false;
        _nrBC = null;
        _nrBC_f = 0;
        _nrBC_ok = false;
        _nrAn = null;
        _nrAn_f = 0;
        _nrAn_ok = false;
        _totA = null;
        _totA_f = 0;
        _totA_ok = false;
        _nrR = null;
        _nrR_f = 0;
        _nrR_ok = false;
        _totR = null;
        _totR_f = 0;
        _totR_ok = false;
        _nrM = null;
        _nrM_f = 0;
        _nrM_ok = false;
        _totM = null;
        _totM_f = 0;
        _totM_ok = false;
        _totTva = null;
        _totTva_f = 0;
        _totTva_ok = false;
        _sume_serv_in = null;
        _sume_serv_in_f = 0;
        _sume_serv_in_ok = false;
        _sume_serv_out = null;
        _sume_serv_out_f = 0;
        _sume_serv_out_ok = false;
        _totC = null;
        _totC_f = 0.0;
        _totC_ok = false;
        _data = null;
        _data_ok = false;
        _nrBMe = null;
        _nrBMe_f = 0;
        _nrBMe_ok = false;
        _dataI = null;
        _dataI_ok = false;
        _dataF = null;
        _dataF_ok = false;
        _tipE = null;
        _tipE_f = 0;
        _tipE_ok = false;
        
        _contorizareCoteZ[0] = 0;
        _contorizareCoteZ[1] = 0;
        _contorizareCoteB[0] = 0;
        _contorizareCoteB[1] = 0;
        
        _nrBonPrecedent = 0;
        _unicitateTipPlataMoneda.clear();

        _dataBonPrecedent = null;
        _dataPrimBon = null;
        
        _cntAtentionari = 0;
    }
    
}
