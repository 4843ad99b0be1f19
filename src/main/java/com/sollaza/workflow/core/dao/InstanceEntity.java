/*
 * Base class for the workflow log entities: save and delete throw unless overridden, and equality
 * means the same runtime class with the same id.
 */
package com.sollaza.workflow.core.dao;

import com.sollaza.commons.dbac.DbAccessSupport;
import com.sollaza.commons.exception.DbAccessException;

/**
 * 流程实例实体基类
 */
public abstract class InstanceEntity extends DbAccessSupport {
    /**
     * 重写保存方法
     */
    @Override
    public void save() throws DbAccessException {
        // FlowLog, NodeLog, ProcessLog and RouteLog do not override save, so calling it on any of
        // them throws.
        throw new UnsupportedOperationException("该方法未实现");
    }

    /**
     * 删除方法 如有需要子类重写该方法
     */
    public void delete() throws DbAccessException {
        throw new UnsupportedOperationException("该方法未实现");
    }

    @Override
    public boolean equals(Object obj) {
        // A NodeLog and a ProcessLog with equal ids are unequal, because the runtime classes must
        // match exactly.
        if (obj != null && this.getClass().equals(obj.getClass())) {
            InstanceEntity entity = (InstanceEntity) obj;
            if (this.getId() == entity.getId())
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    @SuppressWarnings({ "hiding", "unchecked" })
    public <T extends InstanceEntity> T get() {
        return (T) this;
    }
}
