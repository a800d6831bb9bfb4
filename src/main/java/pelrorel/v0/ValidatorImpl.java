/*
 * Validates an XML declaration with a msj root, repeated bonSV entries holding cote children, an
 * rSV section with act, av and pl entries, and an optional mE holding ev entries. The constructor
 * hands the tag table and the precedence table to the base class. validareStartTag and
 * validareEndTag dispatch each tag index to helper objects that check values on start and
 * aggregate them on end. When _writeDB is set, they also pass data to a DbAccessImpl that writes
 * rows, either one at a time or in batches. initializareDocument must run before any tag is
 * handled because it creates the helpers, and the counters and flags are reset per msj and per
 * bonSV.
 */
package pelrorel.v0;

import dec.DECDbAccessRoot;
import dec.DECTag;
import dec.DECValidatorRoot;
import dec.Info;
import dec.Params;

public class ValidatorImpl extends DECValidatorRoot
{
    /**
     * Set from the "batchInsert" parameter when a msj starts; true only when it equals "D".
     */
    private boolean _flagBatchInsert;
    /**
     * Reusable buffer of pending cote rows for batch mode. It is allocated once, the first time
     * batch mode is seen, with at least 100 slots.
     */
    private CoteSave[] _arrayCote;
    /**
     * Number of filled slots in _arrayCote not yet sent. It is reset to 0 when a msj starts and
     * after each flush.
     */
    private int _indCote;
    private CoteSave _coteSave;   
    public String _dataCertificatNUI;
    
    /**
     * Passed to init together with the two tables below.
     */
    final static String DEC_NAMESPACE = "mfp:anaf:dgti:a4201:declaratie:v1";
    /**
     * Each ID matches the position of its tag in _taguri, from 0 to 8, and the switches in the tag
     * handlers use these values.
     */
    final static int ID_MSJ     = 0;
    final static int ID_BONSV   = 1;
    final static int ID_COTE    = 2;
    final static int ID_RSV     = 3;
    final static int ID_ACT     = 4;
    final static int ID_AV      = 5;
    final static int ID_PL      = 6;
    final static int ID_ME      = 7;
    final static int ID_EV      = 8;
    
    private static DECTag[] _taguri = {
            new DECTag("msj", ID_MSJ, 1, 1, true),
            new DECTag("bonSV", ID_BONSV, 0, -1, true),
            new DECTag("cote", ID_COTE, 0, -1, false),
            new DECTag("rSV", ID_RSV, 1, 1, true),
            new DECTag("act", ID_ACT, 0, -1, false),
            new DECTag("av", ID_AV, 0, -1, false),
            new DECTag("pl", ID_PL, 0, -1, false),
            new DECTag("mE", ID_ME, 0, 1, true),
            new DECTag("ev", ID_EV, 1, -1, false)
    };

    /**
     * Each entry packs a pair of tag IDs into one long through the start, startStart, startEnd,
     * endEnd and endStart helpers. The table is given to init along with _taguri.
     */
    private static long[] _tabelPrecedenta = {
            start(ID_MSJ),
            startStart(ID_BONSV, ID_MSJ),
            startEnd(ID_BONSV, ID_BONSV),
            startStart(ID_COTE, ID_BONSV),
            startEnd(ID_COTE, ID_COTE),
            startStart(ID_RSV, ID_MSJ),
            startEnd(ID_RSV, ID_BONSV),
            startStart(ID_ACT, ID_RSV),
            startEnd(ID_ACT, ID_ACT),
            startStart(ID_AV, ID_RSV),
            startEnd(ID_AV, ID_ACT),
            startEnd(ID_AV, ID_AV),
            startStart(ID_PL, ID_RSV),
            startEnd(ID_PL, ID_ACT),
            startEnd(ID_PL, ID_AV),
            startEnd(ID_PL, ID_PL),
            startEnd(ID_ME, ID_RSV),
            startStart(ID_EV, ID_ME),
            startEnd(ID_EV, ID_EV),
            
            endEnd(ID_MSJ, ID_RSV),
            endEnd(ID_MSJ, ID_ME),
            
            endStart(ID_BONSV, ID_BONSV),
            endEnd(ID_BONSV, ID_COTE),
            
            endStart(ID_COTE, ID_COTE),
            
            endStart(ID_RSV, ID_RSV),
            endEnd(ID_RSV, ID_ACT),
            endEnd(ID_RSV, ID_AV),
            endEnd(ID_RSV, ID_PL),            
            
            endStart(ID_ACT, ID_ACT),
            
            endStart(ID_AV, ID_AV),
            
            endStart(ID_PL, ID_PL),
            
			endEnd(ID_ME, ID_EV),
            
            endStart(ID_EV, ID_EV)
     };
     
    /**
     * Obiectul cu logica de salvare in baza de date
     */
    private DbAccessImpl _dbObj = null;
        
    /**
     * Obiect corespunzator datelor din tagul msj
     */
    Msj _msj = null;

    /**
     * Obiect corespunzator datelor din tagul bonSV
     */
    BonSV _bonSV = null;

    /**
     * Obiect corespunzator datelor din tagul cote
     */
    Cote _cote = null;

    /**
     * Obiect corespunzator datelor din tagul act
     */
    Act _act = null;
    
    /**
     * Obiect corespunzator datelor din tagul pl
     */
    Pl _pl = null;
    
    /**
     * Counters are raised only in validareEndTag, so an element counts once its aggregation has
     * run. _cntCote restarts for each bonSV.
     */
    int _cntBonSV,
        _cntCote,
        _cntAct,
        _cntPl,
        _cntAv;
        
    /**
     * Set when the matching start tag is seen. Each flag is cleared again when its enclosing
     * element starts.
     */
    boolean _existsBonSV,
    		_existsCote,
    		_existsAct,
    		_existsAv,
    		_existsPl,
    		_existsME;
    
    public ValidatorImpl()
    {
        // Registers the tag table, the precedence table and the namespace with the base class
        // before any document is processed.
        init(_taguri, _tabelPrecedenta, ValidatorImpl.DEC_NAMESPACE);
    }

    public void initializareDocument()
    {
        //instantiaza obiectele care se vor ocupa de validare taguri
        if(_msj==null)
        {
            // The first document builds the helpers, each linked to its enclosing element: bonSV
            // under msj, cote under bonSV, and act and pl under msj.
            _msj = new Msj(this, null);
            _bonSV = new BonSV(this, _msj);
            _cote = new Cote(this, _bonSV);
            
            _act = new Act(this, _msj);
            _pl = new Pl(this, _msj);
        }
        else
        {
            // Later documents reuse the same helpers and only reload their parameters through
            // setParams.
            _msj.setParams();
            _bonSV.setParams();
            _cote.setParams();
            _act.setParams();
            _pl.setParams();
        }
        
        // Copies the declaration id to the DB object when one was created by getDbAccess.
        if(_dbObj!=null) _dbObj._decId = _info._decId;
        
        //populeaza valoarea dataCertificatNUI
        _dataCertificatNUI = _info.getValueP("dataCertificatNUI");
        
		
		// Takes the XML file name from the info parameters and keeps the error file.
		setXmlFile(_info.getValueP("xmlFileName"));
		setKeepErrorFile(true);
    }
    
    
    public void finalizareDocument(Info info)
    {
        //populeaza info cu informatiile mesajului
        info.setValue("idMsj", _msj._idM);
        info.setValue("idZ", adjustString(_msj._idZ));
        info.setValue("cntAtentionari", Long.toString(_msj._cntAtentionari));
        
        // With a DB object present, the only thing recorded is the ignoraZ flag, as "D" or "N".
        if(_dbObj!=null)
        {
            info.setValueP("ignoraZ", (_dbObj.getFlagIgnoraZ()?"D":"N"));
        }
        else
        {
            // Without a DB object, the period is set as type "L", and both _luna and _perioada
            // come from the month.
            info._tipPerioada = "L";
            info._an = adjustString(_msj._an);
            info._luna = adjustString(_msj._luna);
            info._perioada = adjustString(_msj._luna);
            // Any non-zero _extractValuesFlag returns here, so cif and dateBonuri are left unset.
            if(_extractValuesFlag!=0) return;
            info._cif = adjustString(_msj._cif);
            // Joins seven msj values with "|". A null _dataPrimBon becomes an empty field, so the
            // field count stays the same.
            info.setValue("dateBonuri", _msj._idZ + "|" + _msj._idData + "|" + _msj._nrB + "|" + 
                _msj._totB + "|" + _msj._nrAn + "|"+(_msj._dataPrimBon==null?"":_msj._dataPrimBon) + "|" + _msj._idDataZ);
        }
    }
    
    
    protected DECDbAccessRoot getDbAccess()
    {
        // Each call replaces _dbObj with a new DbAccessImpl. From then on suntPeServer returns
        // true and DB-dependent branches can run.
        _dbObj = new DbAccessImpl();
        return _dbObj;
    }


    public int validareStartTag(int tagIndex)
    {
        // Checks and database writes for an opening tag. The method always returns 0.
        switch(tagIndex)
        {
            case ID_MSJ:
                if (_writeDB)
				{
                    // Opens the connection before the flags below are configured on the same DB
                    // object.
                    _dbObj.connectDB2(_info._decId, _option);
				}
                if (_writeDB)
                {
    				String ignoraZ = _info.getValueP("ignoraZ");
					boolean flag=false;
    				// A missing ignoraZ or the value "D" turns the flag on; any other value turns
    				// it off.
    				if(ignoraZ==null || ignoraZ.equals("D"))
    					flag = true;
					_dbObj.setFlagIgnoraZ(flag);
					// citim din parametri flag pentru batchInsert
					String batch = Params.getProperty("batchInsert", "N");
					if (batch != null && batch.equals("D"))
					{
						_flagBatchInsert = true;
						if(_arrayCote == null)
						{
							int dimArray = 100;
							try
							{
								// A non-numeric dimensiuneBatch falls back to 100.
								dimArray = Integer.parseInt(Params.getProperty("dimensiuneBatch", "100"));
							}
							catch(Throwable t)
							{
								dimArray = 100;
							}
							
							// Enforces a minimum of 100 slots. For example, 50 becomes 100 and 250
							// stays 250.
							dimArray = dimArray < 100 ? 100 : dimArray;
							_arrayCote = new CoteSave[dimArray];
						}
					}
					else
						_flagBatchInsert = false;
					
					_indCote = 0;
                }
                //pt validare flag ExistsBonSV
                _existsBonSV = false;
				//pt validare flag ExistsME
				_existsME = false;
                _cntBonSV = 0;
                _cntAct = 0;
                _cntPl = 0;
                _cntAv = 0;                
				// The msj helper is reset and checked first, and only then is the message row
				// inserted. It is updated again at the end tag.
				_msj.initialization();
                _msj.checkTag(Msj.ID_INT_MSJ);
                // A value of 1 moves to 2 once msj has been checked; other values are left as they
                // are.
                if(_extractValuesFlag==1)
                {
                    _extractValuesFlag=2;
                }
                if(_writeDB) _dbObj.insertMsjCon2(_msj);
                break;
            case ID_BONSV:
                _existsBonSV = true;
                //reinitializeaza _existsCote
                _existsCote = false;
                // Cote counting and the cote flag restart for each bonSV.
                _cntCote = 0;
                _bonSV.initialization();
                _bonSV.checkTag(BonSV.ID_INT_BONSV);
                
                long time = System.currentTimeMillis();
                if (_writeDB)
                {
					if(_flagBatchInsert)
					{
						//goleste lotul inainte sa se depaseasca dimensiunea vectorului de cote
						if(_indCote + _cote._params._listaCote.length >= _arrayCote.length)
						{
							time = System.currentTimeMillis();
							// Bons are executed before their queued cote are added and executed,
							// keeping the same order as the end-of-message flush.
							_dbObj.executeBonBatch();
							
							//trace
							_dbObj.trace("extern=executeBonBatch", System.currentTimeMillis() - time);
							
							for(int i=0;i<_indCote; i++)
							{
								time = System.currentTimeMillis();
								if(!_writeDB) break;
								_dbObj.insertCoteBatch(_arrayCote[i], _msj);
								//trace
								_dbObj.trace("extern=insertCoteBatch", System.currentTimeMillis() - time);
							}
							time = System.currentTimeMillis();
							if(_writeDB)
								_dbObj.executeCoteBatch();
							
							//trace
							_dbObj.trace("extern=executeCoteBatch", System.currentTimeMillis() - time);
							_indCote = 0;
						}
							
						time = System.currentTimeMillis();
						// The current bon is queued after any flush, so the buffer has room for
						// its cote.
						_dbObj.insertBonBatch(_bonSV, _msj);
						//trace
						_dbObj.trace("extern=insertBonBatch", System.currentTimeMillis() - time);						
					}
					else
					{
						_dbObj.insertBonSV(_bonSV);
						//trace
						_dbObj.trace("extern=insertBonSV", System.currentTimeMillis() - time);
					}
                }
                break;
            case ID_COTE:
				_existsCote = true;
                _cote.initialization();
                _cote.checkTag(Cote.ID_INT_COTE);
                
                if(_writeDB)
				{
					if(_flagBatchInsert)
					{
						// Slots are pooled: an existing CoteSave is overwritten in place, and one
						// is only created the first time a slot is used.
						_coteSave = _arrayCote[_indCote];
						if(_coteSave == null)
						{
							_arrayCote[_indCote] = new CoteSave(_cote._idBon, _cote._cota_com, _cote._tva);
						}
						else
						{
							_coteSave._idBon = _cote._idBon;
							_coteSave._cota_com = _cote._cota_com;
							_coteSave._tva = _cote._tva;
						}
						_indCote ++;							
					}
					else
					{
						_dbObj.insertCote(_cote);
					}
				}
                break;
            case ID_RSV:
                // Clears the act, av and pl flags at the start of each rSV section.
                _existsAct = false;
                _existsAv = false;
                _existsPl = false;
                _msj.checkTag(Msj.ID_INT_RSV);
                break;
            case ID_ACT:
                _existsAct = true;
                _act.initialization();
                _act.checkTag(Act.ID_INT_ACT);                
                if(_writeDB) _dbObj.insertAct(_act);                
                break;
            case ID_AV:
                _existsAv = true;
                _msj.checkTag(Msj.ID_INT_AV);
                break;
            case ID_PL:
                _existsPl = true;
                _pl.initialization();
                _pl.checkTag(Pl.ID_INT_PL);
                if(_writeDB) _dbObj.insertPl(_pl);
                break;
            case ID_ME:
				_existsME = true;
				_msj.checkTag(Msj.ID_INT_ME);
                break;
            case ID_EV:
                _msj.checkTag(Msj.ID_INT_EV);
                break;
        }
        return 0;
    }

    public int validareEndTag(int tagIndex)
    {
        // Aggregation and final writes for a closing tag. The method always returns 0.
        switch(tagIndex)
        {
            case ID_MSJ:
                _msj.aggregation(Msj.ID_INT_MSJ);
                
                long time = System.currentTimeMillis();
				if(_writeDB)
				{
					// Updates the message row that was inserted when msj started, now using its
					// aggregated values.
					_dbObj.updateMsjCon2(_msj);
					//trace
					_dbObj.trace("extern:updateMsjCon2", System.currentTimeMillis() - time);
				}
				time = System.currentTimeMillis();
				if(_writeDB && _flagBatchInsert)
				{
					_dbObj.executeBonBatch();
					//trace
					_dbObj.trace("extern:executeBonBatch", System.currentTimeMillis() - time);
				}
					
				// Sends the cote still in the buffer after the pending bons are executed. The loop
				// breaks at once when not writing or not batching.
				for(int i=0;i<_indCote; i++)
				{
					time = System.currentTimeMillis();
					if(!_writeDB || !_flagBatchInsert) break;
					_dbObj.insertCoteBatch(_arrayCote[i], _msj);
					//trace
					_dbObj.trace("extern:insertCoteBatch", System.currentTimeMillis() - time);
				}
				time = System.currentTimeMillis();
				if(_writeDB && _flagBatchInsert)
				{
					_dbObj.executeCoteBatch();
					
					//trace
					_dbObj.trace("extern:executeCoteBatch", System.currentTimeMillis() - time);
					// Empties the buffer so the next msj starts with no pending cote.
					_indCote = 0;
				}
                break;
            case ID_BONSV:
                _bonSV.aggregation(BonSV.ID_INT_BONSV);
                _cntBonSV++;
                break;
            case ID_COTE:
                _cote.aggregation(Cote.ID_INT_COTE);
                _cntCote++;
                break;
            case ID_RSV:
                _msj.aggregation(Msj.ID_INT_RSV);
                break;
            case ID_ACT:
                _act.aggregation(Act.ID_INT_ACT);
                _cntAct++;
                break;
            case ID_AV:
                _msj.aggregation(Msj.ID_INT_AV);
                // Aggregation runs before insertAv, so the values from aggregation(Msj.ID_INT_AV)
                // are what gets written.
                if(_writeDB) _dbObj.insertAv(_msj);
                _cntAv++;
                break;
            case ID_PL:
                _pl.aggregation(Pl.ID_INT_PL);
                _cntPl++;
                break;
            case ID_ME:
				_msj.aggregation(Msj.ID_INT_ME);
				break;
            case ID_EV:
				_msj.aggregation(Msj.ID_INT_EV);
				// Aggregation runs before insertEv, so the values from aggregation(Msj.ID_INT_EV)
				// are what gets written.
				if(_writeDB) _dbObj.insertEv(_msj);
				break;
        }
        return 0;
    }
    
    public boolean suntPeServer()
    {
        // Returns true only once getDbAccess has created the DB object.
        if(_dbObj==null) return false;
        return true;
    }
    
 
	/**
	 * Empty body, so the line argument is ignored and nothing extra happens when a declaration
	 * ends.
	 */
	protected void endDeclaratie(int line)
    {
    }


    /**
     * Incapsuleaza datele de inserat in baza de date, din tagul Cote
     */
    static class CoteSave
    {
        /**
         * Holds one cote row for batch mode, copied from the Cote helper when a cote tag starts.
         * Instances stay in _arrayCote and are overwritten when their slot is reused.
         */
        public String _idBon;
        public String _cota_com;
        public String _tva;

        public CoteSave(String idBon, String cota_com, String tva)
        {
            _idBon = idBon;
            _cota_com = cota_com;
            _tva = tva;
        }
    }

}
