/* Stand-in for the host platform's MetaCategory: the kinds of designer metadata the registry keeps. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
