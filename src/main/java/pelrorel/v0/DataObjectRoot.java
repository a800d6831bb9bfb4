/*
 * Base for validated objects: each holds the validator, shared parameters, its parent and one
 * saved attribute list per internal tag. startValidation hands a tag's saved list to the validator
 * and endValidation stores the list it returns, so the two bracket each checkTag.
 */
package pelrorel.v0;

import pelrorel.Parameters;

/**
 * clasa de baza pentru obiectele validate
 * prima clasa din package
 * nu se modifca
 */
public abstract class DataObjectRoot {

	ValidatorImpl _validator;
	Parameters _params;
	
	DataObjectRoot _parent;
	Object[] _attribFullList;

	public DataObjectRoot(ValidatorImpl validator, DataObjectRoot parent, int count){
		_validator=validator; _parent=parent;
		setParams();
		// A count of zero still gets one slot, so tag index 0 stays valid.
		if(count==0){
			count=1;
		}
		_attribFullList=new Object[count];
		for(int i=0; i<count; i++){
			_attribFullList[i]=null;
		}
	}
	
	public DataObjectRoot(ValidatorImpl validator, DataObjectRoot parent){
		this(validator, parent, 1);
	}
	
	protected void startValidation(int idTag){
		_validator.initializeAtribList(_attribFullList[idTag]);
	}
	
	protected void endValidation(int idTag){
		Object fullList=_validator.finalizeAttribCheck();
		// A null result keeps the previously saved list.
		if(fullList!=null){
			_attribFullList[idTag]=fullList;
		}
	}
	
	public abstract void checkTag(int codTag);
	
	public void setParent(DataObjectRoot parent) {
		_parent=parent;
	}
	
	public void setParams(){
		_params=(Parameters)_validator.getParams();
		_params._indexOfPair=_validator._info._indexOfPair;
	}
}
