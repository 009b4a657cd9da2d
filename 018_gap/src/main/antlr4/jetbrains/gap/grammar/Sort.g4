/*
 * Sort query: comma-separated keys, each with an optional direction, e.g. "priority desc, created".
 */
grammar Sort;

order
    : orderPairs+=orderPair (COMMA orderPairs+=orderPair)* EOF
    ;

orderPair
    : Identifier (ASC | DESC)?
    ;

ASC : [aA][sS][cC] ;
DESC : [dD][eE][sS][cC] ;
COMMA : ',' ;
Identifier : [a-zA-Z_$] [a-zA-Z0-9_$.\-]* ;

WS : [ \t\r\n\u000C]+ -> skip ;
