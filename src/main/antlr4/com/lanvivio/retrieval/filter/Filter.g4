/*
 * Filter expressions for retrieval (the `filter` of a space in /v1/memories:retrieve), for example
 * CAST(val('$.effectiveDate') AS DATE) >= CAST('2024-10-01' AS DATE). ast/AstBuilder reads the
 * parse tree: rules are unlabelled, and precedence runs from OR (lowest) down to array subscripts.
 * Keywords are case-insensitive; identifiers (function names, CAST types, EXTRACT fields) keep
 * their case here and are normalised by AstBuilder.
 */
grammar Filter;

options { caseInsensitive = true; }

filter : expr EOF ;

expr : orExpr ;

orExpr : andExpr (OR andExpr)* ;

andExpr : notExpr (AND notExpr)* ;

notExpr : NOT? cmpExpr ;

// At most one suffix; a scalar IN list is tried before an IN against an array value.
cmpExpr : concatExpr (comparison | nullTest | inList | arrayComparison)? ;

arrayComparison : (NOT? IN | CONTAINS | OVERLAPS) concatExpr ;

comparison : (EQ | NEQ | LT | LE | GT | GE | NOT? (LIKE | ILIKE)) concatExpr ;

concatExpr : addExpr (CONCAT addExpr)* ;

nullTest : IS NOT? NULL ;

inList : NOT? IN LPAREN expr (COMMA expr)* RPAREN ;

addExpr : mulExpr ((PLUS | MINUS) mulExpr)* ;

mulExpr : unaryExpr ((STAR | SLASH | PERCENT) unaryExpr)* ;

unaryExpr : (PLUS | MINUS)? castExpr ;

castExpr : CAST LPAREN expr AS typeSpec RPAREN | primary ;

typeSpec : IDENTIFIER (LPAREN NUMBER (COMMA NUMBER)? RPAREN)? ;

primary : primaryBase arrayIndex* ;

primaryBase
    : literal
    | functionCall
    | extractExpr
    | currentDateExpr
    | currentTimeExpr
    | charLengthExpr
    | substringExpr
    | positionExpr
    | trimExpr
    | arrayLiteral
    | LPAREN expr RPAREN
    ;

arrayIndex : LBRACKET expr RBRACKET ;

arrayLiteral : LBRACKET (expr (COMMA expr)*)? RBRACKET ;

currentDateExpr : CURRENT_DATE ;

currentTimeExpr : CURRENT_TIME (LPAREN NUMBER RPAREN)? ;

extractExpr : EXTRACT LPAREN extractField FROM expr RPAREN ;

extractField : IDENTIFIER ;

charLengthExpr : (CHAR_LENGTH | CHARACTER_LENGTH | LENGTH) LPAREN expr (USING CHARACTERS)? RPAREN ;

substringExpr : SUBSTRING LPAREN source=expr (FROM start=expr)? (FOR length=expr)? RPAREN ;

positionExpr : POSITION LPAREN needle=expr IN haystack=expr RPAREN ;

trimExpr : TRIM LPAREN ((spec=(LEADING | TRAILING | BOTH))? (trimChar=expr)? FROM)? value=expr RPAREN ;

functionCall : IDENTIFIER LPAREN argumentList? RPAREN ;

argumentList : expr (COMMA expr)* ;

literal : NUMBER | STRING | TRUE | FALSE | NULL ;

// Keywords (listed before IDENTIFIER so they win over it)
OR : 'OR' ;
AND : 'AND' ;
NOT : 'NOT' ;
IN : 'IN' ;
IS : 'IS' ;
NULL : 'NULL' ;
TRUE : 'TRUE' ;
FALSE : 'FALSE' ;
LIKE : 'LIKE' ;
ILIKE : 'ILIKE' ;
CONTAINS : 'CONTAINS' ;
OVERLAPS : 'OVERLAPS' ;
CAST : 'CAST' ;
AS : 'AS' ;
CURRENT_DATE : 'CURRENT_DATE' ;
CURRENT_TIME : 'CURRENT_TIME' ;
EXTRACT : 'EXTRACT' ;
FROM : 'FROM' ;
FOR : 'FOR' ;
CHAR_LENGTH : 'CHAR_LENGTH' ;
CHARACTER_LENGTH : 'CHARACTER_LENGTH' ;
LENGTH : 'LENGTH' ;
USING : 'USING' ;
CHARACTERS : 'CHARACTERS' ;
SUBSTRING : 'SUBSTRING' ;
POSITION : 'POSITION' ;
TRIM : 'TRIM' ;
LEADING : 'LEADING' ;
TRAILING : 'TRAILING' ;
BOTH : 'BOTH' ;

EQ : '=' | '==' ;
NEQ : '!=' | '<>' ;
LE : '<=' ;
GE : '>=' ;
LT : '<' ;
GT : '>' ;
CONCAT : '||' ;
PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
SLASH : '/' ;
PERCENT : '%' ;
LPAREN : '(' ;
RPAREN : ')' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
COMMA : ',' ;

// Unsigned; a sign is a unary operator. AstBuilder reads '.', 'e' or 'E' as a decimal.
NUMBER : DIGIT+ ('.' DIGIT*)? EXPONENT? | '.' DIGIT+ EXPONENT? ;

// Quotes are kept in the token; AstBuilder strips them and resolves backslash escapes.
STRING : '\'' ('\\' . | ~['\\])* '\'' | '"' ('\\' . | ~["\\])* '"' ;

IDENTIFIER : [A-Z_] [A-Z_0-9]* ;

WS : [ \t\r\n]+ -> skip ;

fragment DIGIT : [0-9] ;
fragment EXPONENT : 'E' [+-]? DIGIT+ ;
