/*
 * A single-method contract whose print takes a register's JSON and returns text, and may throw any
 * exception.
 */
package com.alnomex.desktop.features.registers.application;

import com.fasterxml.jackson.databind.JsonNode;

@FunctionalInterface
public interface RegisterSlipOutput {
    String print(JsonNode register)throws Exception;
}
