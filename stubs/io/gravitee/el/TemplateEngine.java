package io.gravitee.el;

import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Stand-in for the gateway's API: evaluates templates such as
 * {@code tenant-{#context.attributes['tenant']}} with Spring's expression language, where
 * {@code #context} is the execution context. Plain text stays as it is.
 */
public class TemplateEngine {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();
    private static final TemplateParserContext TEMPLATE = new TemplateParserContext("{", "}");

    private final StandardEvaluationContext evaluationContext = new StandardEvaluationContext();

    public TemplateEngine(Object context) {
        evaluationContext.setVariable("context", context);
    }

    public <T> T evalNow(String expression, Class<T> type) {
        return PARSER.parseExpression(expression, TEMPLATE).getValue(evaluationContext, type);
    }
}
