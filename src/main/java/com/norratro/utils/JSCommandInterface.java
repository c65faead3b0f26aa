/*
 * A factory whose create supplies the JSCommand that runs a page command.
 */
package com.norratro.utils;

import com.norratro.sns.JSCommand;

/**
 * ページからのコマンドを実行する JSCommand を作ります。
 */
public interface JSCommandInterface {
	JSCommand create();
}
