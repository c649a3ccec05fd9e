package kl.toolkit.bean;

/*
given a json String to create a Bean . relation to {@link BaseJsonBean}
 */
public interface JsonAutoFill {

}
