package com.sollaza.workflow.core.relation;

import com.sollaza.workflow.core.relation.imp.FlowInstanceCreator;
import com.sollaza.workflow.core.relation.imp.ScriptComputer;
import com.sollaza.workflow.core.template.RouteRelation;
import com.sollaza.workflow.core.template.RouteRelation.RelationTypes;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 相对关系计算机工厂
 */
public class RelationComputerFactory {

	/**
	 * Only FlowInstanceCreator and Script are registered here.
	 */
	private Map<RelationTypes,IRelationComputer> computers=Maps.newHashMap();
	
	private static RelationComputerFactory singleton=null;
	
	public RelationComputerFactory(){
		this.computers.put(RelationTypes.FlowInstanceCreator, new FlowInstanceCreator());
		this.computers.put(RelationTypes.Script, new ScriptComputer());
	}
	
	/**
	 * Created lazily on first call and reused afterwards.
	 */
	public static RelationComputerFactory instance(){
		if(singleton==null){
			singleton=new RelationComputerFactory();
		}
		return singleton;
	}
	public IRelationComputer getRelationComputer(RouteRelation relation){
		// The relation type must name a RelationTypes constant, or valueOf throws. A known type with
		// no computer registered returns null.
		RelationTypes rtype=RelationTypes.valueOf(relation.getF_type());
		if(computers.containsKey(rtype)){
			return computers.get(rtype);
		}else{
			return null;
		}
	}
}
