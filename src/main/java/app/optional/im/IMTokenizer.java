/*
 * Declares a tokenizer service with two boolean switches and a tokenize call returning Token
 * lists.
 */
package app.optional.im;

import java.util.List;

/**
 * 传入的消息内容需要分词的服务接口
 */
public interface IMTokenizer {

  boolean isEnabled();

  boolean enableTokenizer();

  List<Token> tokenize(Object content);

}
