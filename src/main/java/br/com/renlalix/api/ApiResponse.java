package br.com.renlalix.api;

import java.util.ArrayList;

/**
 * One page of a list the server sends. An empty page means the list has ended.
 */
public class ApiResponse<T> {

    public ArrayList<T> values;

}
